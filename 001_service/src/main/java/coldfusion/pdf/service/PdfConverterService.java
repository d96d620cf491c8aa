/*
 * Validates the configured pool settings, optionally starts logging, and builds a pool of
 * converter instances, initializing each with one formatted config string. Instances that reach
 * state 2 are moved to state 3 and put on the pool's waiting queue. Only when every instance
 * succeeds does the class attach itself to the shared converter and start the runner on its own
 * thread. runConversion runs one instance and puts it back on the waiting queue under the pool
 * lock. The crypto methods hand keys straight to CryptoUtil. initialize must run before
 * runConversion or shutdown, because it is the only place servicePool is set.
 */
package coldfusion.pdf.service;

import coldfusion.pdf.service.crypt.PDFgCryptoException;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

public abstract class PdfConverterService implements PdfConverter {
  /**
   * Starts from the default context; validateSettings and ConfigFormatter both read it, so any
   * changes must be made before initialize.
   */
  protected PdfRequestContext config = PdfRequestContext.getDefault();
  
  /**
   * Null until initialize runs; it is also the lock that guards requeueing in runConversion.
   */
  protected PdfEngineManager servicePool;
  
  protected WebKitRunner runner;
  
  protected abstract String getServiceName();
  
  protected abstract String getLogPath();
  
  /**
   * A failure to start logging is logged but does not change the result; a failed or non-ready
   * instance returns false and also stops the runner from starting.
   */
  public boolean initialize() throws PDFConversionException {
    validateSettings();
    boolean isSucc = true;
    if (this.config.isLoggingEnabled())
      try {
        LogUtil.init(getLogPath());
        LogUtil.log(Level.INFO, "Initializing the Logging service is successful");
      } catch (IOException e) {
        LogUtil.log(Level.SEVERE, "Initializing the Logging service is failed " + Arrays.toString(e.getStackTrace()));
      }  
    this.servicePool = ServicePoolManager.getInstance().createPool("WEBKIT", this);
    // Formatted once, so every instance gets the same string.
    String configString = ConfigFormatter.format(this.config);
    for (ConverterInstance service : this.servicePool.getServices()) {
      try {
        service.init(configString);
        // Only instances that report state 2 after init are promoted and queued; the others stay
        // out of the queue.
        if (service.getState() != 2) {
          isSucc = false;
          continue;
        } 
        service.setState(3);
        this.servicePool.getWaitingQueue().add(service);
      } catch (PDFConversionException ex) {
        // Only a timeout aborts initialization; other failures skip the instance and make the call return false
        if (ex.getErrorCode() == 408) {
          // The timeout is rethrown with its original code, reason and trace, and any remaining
          // instances are left uninitialized.
          throw new PDFConversionException(ex.getErrorCode(), ex.getReason(), ex.getStackTrace());
        } 
        isSucc = false;
      } 
    } 
    if (isSucc) {
      WebKitConverter webKitConverter = ConverterManager.getInstance().getConverter("WEBKIT");
      webKitConverter.attach(this);
      this.runner = WebKitRunner.create(webKitConverter);
      Thread webKitConverterThread = new Thread(this.runner);
      webKitConverterThread.start();
      webKitConverterThread.setName("WebKitThread");
    } 
    return isSucc;
  }
  
  /**
   * The checks run in order and the first failure throws code 500; for example, minService 5 and
   * maxService 3 pass the first two checks and fail the third. Zero is accepted for idleTimeout
   * and waitingQSize, but equal port bounds are rejected.
   */
  private void validateSettings() throws PDFConversionException {
    if (this.config.getMinService() < 0)
      throw new PDFConversionException(500, "Invalid minimum service setting. minService setting should not be less than 0"); 
    if (this.config.getMaxService() <= 0)
      throw new PDFConversionException(500, "Invalid maximum service setting. maxService setting should not be equal or less than 0"); 
    if (this.config.getMinService() > this.config.getMaxService())
      throw new PDFConversionException(500, "Invalid minimum and maximum service setting. maxService setting should not be less than minService"); 
    if (this.config.getPortStart() >= this.config.getPortEnd())
      throw new PDFConversionException(500, "Invalid port range"); 
    if (this.config.getIdleTimeout() < 0)
      throw new PDFConversionException(500, "Invalid idle service timeout.idleServiceTimeout should not be less than 0"); 
    if (this.config.getMaxConversionCount() <= 0)
      throw new PDFConversionException(500, "Invalid max PDF conversion count..maxPDFConversionCount should not be less than or equals to 0"); 
    if (this.config.getWaitingQTimeout() <= 0L)
      throw new PDFConversionException(500, "WaitingQTimeout should not be less than or equals to 0"); 
    if (this.config.getWaitingQSize() < 0)
      throw new PDFConversionException(500, "Invalid waitingQ size setting. waitingqSize setting should not be less than 0"); 
  }
  
  @Override
  public abstract boolean convert(String xmlString, HttpServletResponse response, ConverterInstance service, long timeout) throws PDFConversionException;
  
  /**
   * A null service returns false without touching the pool. If the instance's own convert returns
   * false, the instance is not requeued.
   */
  protected boolean runConversion(String xmlString, HttpServletResponse response, ConverterInstance service, long timeout) throws PDFConversionException {
    if (service == null)
      return false; 
    try {
      service.setStatus(0);
      if (!service.convert(xmlString, response, service, timeout))
        return false; 
      synchronized (this.servicePool) {
        // An instance no longer in the pool's service list is not re-added to the waiting queue.
        if (this.servicePool.getServices().contains(service)) {
          service.setStatus(0);
          service.setState(3);
          this.servicePool.getWaitingQueue().add(service);
        } 
      } 
      return true;
    } catch (PDFConversionException ex) {
      LogUtil.log(Level.SEVERE, "Error occurred during PDF conversion for request :" + LogUtil.formatRequest(xmlString) + "Reason: " + ex.getReason());
      LogUtil.log(Level.SEVERE, ex.getTrace());
      synchronized (this.servicePool) {
        // Timed-out or unreachable instances are not returned to the waiting queue
        if ((!ex.getReason().equals("CONVERSION_TIMEOUT") && !ex.getReason().equals("FAILED_CONNECTING_SERVICE")) && this.servicePool.getServices().contains(service)) {
          service.setStatus(0);
          service.setState(3);
          this.servicePool.getWaitingQueue().add(service);
        } 
      } 
      // The original exception is rethrown after logging and any requeue.
      throw ex;
    } 
  }
  
  @Override
  public PdfRequestContext getConfig() {
    return this.config;
  }
  
  @Override
  public void shutdown() {
    // Only instances that have a runner are stopped and removed from the waiting queue; the others
    // stay queued.
    for (int i = 0; i < this.servicePool.getServices().size(); i++) {
      ConverterInstance service = this.servicePool.getServices().get(i);
      if (service.getRunner() != null) {
        service.getRunner().stop();
        this.servicePool.getWaitingQueue().remove(service);
      } 
    } 
    LogUtil.close();
    if (this.runner != null)
      this.runner.shutdown(true); 
    // Releases the same key that initialize used, first from the converter manager and then from
    // the pool manager.
    ConverterManager.getInstance().release("WEBKIT");
    ServicePoolManager.getInstance().release("WEBKIT");
  }
  
  @Override
  public byte[] encrypt(String plainText, String key) throws PDFgCryptoException {
    CryptoUtil.setSecretKey(key);
    return CryptoUtil.encryptValue(plainText);
  }
  
  @Override
  public void setKey(String key) {
    CryptoUtil.setKey(key);
  }
  
  @Override
  public boolean setCryptoParams(String cfyHome, String hexKey) throws PDFConversionException {
    CryptoUtil.setCryptoParams(cfyHome, hexKey);
    return true;
  }
}
