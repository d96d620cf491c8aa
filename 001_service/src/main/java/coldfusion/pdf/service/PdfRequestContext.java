/*
 * Mutable pool and engine settings with defaults. getDefault returns a new object each time, so
 * changes made by one caller never reach another.
 */
package coldfusion.pdf.service;

/** The settings of the service, read at initialize(). */
public class PdfRequestContext {
  private boolean loggingEnabled = true;
  
  /**
   * The number of instances that PdfEngineManager creates, capped by the port range.
   */
  private int minService = 1;
  
  private int maxService = 1;
  
  /**
   * The range includes both ends: 9000 to 9010 leaves room for eleven instances.
   */
  private int portStart = 9000;
  
  private int portEnd = 9010;
  
  private int idleTimeout = 0;
  
  private int maxConversionCount = 100;
  
  /**
   * Milliseconds; it bounds both an engine's wait for its /init answer and a request's wait for a
   * free instance in WebKitConverter. The default is 30 s.
   */
  private long waitingQTimeout = 30000L;
  
  private int waitingQSize = 10;
  
  // The command line that starts one engine; each instance appends its port
  private String engineCommand = "java stubs/WebKitEngine.java";
  
  public static PdfRequestContext getDefault() {
    return new PdfRequestContext();
  }
  
  public boolean isLoggingEnabled() {
    return this.loggingEnabled;
  }
  
  public void setLoggingEnabled(boolean loggingEnabled) {
    this.loggingEnabled = loggingEnabled;
  }
  
  public int getMinService() {
    return this.minService;
  }
  
  public void setMinService(int minService) {
    this.minService = minService;
  }
  
  public int getMaxService() {
    return this.maxService;
  }
  
  public void setMaxService(int maxService) {
    this.maxService = maxService;
  }
  
  public int getPortStart() {
    return this.portStart;
  }
  
  public void setPortStart(int portStart) {
    this.portStart = portStart;
  }
  
  public int getPortEnd() {
    return this.portEnd;
  }
  
  public void setPortEnd(int portEnd) {
    this.portEnd = portEnd;
  }
  
  public int getIdleTimeout() {
    return this.idleTimeout;
  }
  
  public void setIdleTimeout(int idleTimeout) {
    this.idleTimeout = idleTimeout;
  }
  
  public int getMaxConversionCount() {
    return this.maxConversionCount;
  }
  
  public void setMaxConversionCount(int maxConversionCount) {
    this.maxConversionCount = maxConversionCount;
  }
  
  public long getWaitingQTimeout() {
    return this.waitingQTimeout;
  }
  
  public void setWaitingQTimeout(long waitingQTimeout) {
    this.waitingQTimeout = waitingQTimeout;
  }
  
  public int getWaitingQSize() {
    return this.waitingQSize;
  }
  
  public void setWaitingQSize(int waitingQSize) {
    this.waitingQSize = waitingQSize;
  }
  
  public String getEngineCommand() {
    return this.engineCommand;
  }
  
  public void setEngineCommand(String engineCommand) {
    this.engineCommand = engineCommand;
  }
}
