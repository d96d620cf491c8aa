package coldfusion.xml;

/** The folder of the running template, set per thread, against which relative references are tried. */
public class XmlPathUtil {
	private static final ThreadLocal<String> templatePathBaseDir = new ThreadLocal<String>();

	public static String getTemplatePathBaseDir() {
		return templatePathBaseDir.get();
	}

	public static void setTemplatePathBaseDir(String dir) {
		templatePathBaseDir.set(dir);
	}
}
