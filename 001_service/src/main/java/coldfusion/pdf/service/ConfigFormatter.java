package coldfusion.pdf.service;

/** The config string that each engine gets at init: every setting as name=value, on one line. */
public class ConfigFormatter {
  public static String format(PdfRequestContext context) {
    return "loggingEnabled=" + context.isLoggingEnabled()
        + "&minService=" + context.getMinService()
        + "&maxService=" + context.getMaxService()
        + "&portStart=" + context.getPortStart()
        + "&portEnd=" + context.getPortEnd()
        + "&idleTimeout=" + context.getIdleTimeout()
        + "&maxConversionCount=" + context.getMaxConversionCount()
        + "&waitingQTimeout=" + context.getWaitingQTimeout()
        + "&waitingQSize=" + context.getWaitingQSize()
        + "&engineCommand=" + context.getEngineCommand();
  }
}
