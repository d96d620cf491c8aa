package coldfusion.xml;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * Resolves the includes and imports of an XSLT 1 stylesheet: relative to the stylesheet's folder
 * when it was given as a file, else as references of their own.
 */
public class XmlTransformResolver implements URIResolver {
	private final String reference;

	public XmlTransformResolver(Closeable stylesheet, String reference) {
		this.reference = reference;
	}

	@Override
	public Source resolve(String href, String base) throws TransformerException {
		File stylesheet = new File(reference);
		String path = stylesheet.isFile() ? new File(stylesheet.getAbsoluteFile().getParentFile(), href).getPath() : href;
		InputStream stream = XmlProcessor.getXMLInputStream(path);
		if (stream == null) {
			throw new TransformerException("Cannot resolve " + href);
		}
		return new StreamSource(stream);
	}
}
