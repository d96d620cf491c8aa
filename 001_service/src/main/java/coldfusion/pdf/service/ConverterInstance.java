/*
 * Drives one engine process over HTTP on localhost at a fixed port. init starts the process
 * through EngineRunner and posts the config string to /init until the engine answers or
 * waitingQTimeout runs out. convert then posts each document to /convert and streams the PDF reply
 * into the servlet response. Both go through post, and transport failures become
 * PDFConversionException codes.
 */
package coldfusion.pdf.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.LockSupport;

import javax.servlet.http.HttpServletResponse;

/** One engine on one port. State 2: initialized; 3: ready in the waiting queue. */
public class ConverterInstance {
  private final PdfRequestContext context;
  
  private final int port;
  
  private volatile int state;
  
  private volatile int status;
  
  /**
   * Null until init; while it is null or its process has exited, convert returns false without
   * sending anything.
   */
  private EngineRunner runner;
  
  public ConverterInstance(PdfRequestContext context, int port) {
    this.context = context;
    this.port = port;
  }
  
  /** Starts the engine and posts it the config string until it answers, for at most waitingQTimeout ms. */
  public void init(String configString) throws PDFConversionException {
    // The port is the engine's last argument, so each instance's process serves the port that post
    // connects to.
    this.runner = new EngineRunner(this.context.getEngineCommand() + " " + this.port);
    long deadline = System.currentTimeMillis() + this.context.getWaitingQTimeout();
    // left is recomputed on each pass and is also the HTTP timeout, so one slow attempt cannot run
    // past the deadline.
    for (long left; (left = deadline - System.currentTimeMillis()) > 0L; ) {
      try {
        if (post("/init", configString, (int)left).getResponseCode() == 200)
          this.state = 2; 
        return;
      } catch (IOException e) {
        // the engine is not listening yet
        LockSupport.parkNanos(100000000L);
      } 
    } 
    // The process that never answered is stopped before the failure; the test's sleep 60 command
    // takes this path with code 408.
    this.runner.stop();
    throw new PDFConversionException(408, "The engine on port " + this.port + " did not answer");
  }
  
  /** False when the engine is not running; else the PDF goes to the response. */
  public boolean convert(String xmlString, HttpServletResponse response, ConverterInstance service, long timeout) throws PDFConversionException {
    if (this.runner == null || !this.runner.isRunning())
      return false; 
    try {
      HttpURLConnection connection = post("/convert", xmlString, (int)timeout);
      int code = connection.getResponseCode();
      // A non-200 reply keeps its code, and its error body becomes the reason; the test's
      // malformed XML comes back as 500 this way.
      if (code != 200)
        throw new PDFConversionException(code, new String(connection.getErrorStream().readAllBytes(), StandardCharsets.UTF_8)); 
      response.setContentType("application/pdf");
      try (InputStream in = connection.getInputStream()) {
        in.transferTo(response.getOutputStream());
      } 
      return true;
    } catch (SocketTimeoutException e) {
      throw new PDFConversionException(408, "CONVERSION_TIMEOUT");
    } catch (ConnectException e) {
      throw new PDFConversionException(503, "FAILED_CONNECTING_SERVICE");
    } catch (IOException e) {
      throw new PDFConversionException(500, e.getMessage());
    } 
  }
  
  private HttpURLConnection post(String path, String body, int timeout) throws IOException {
    // Writing a body makes HttpURLConnection send a POST; closing the stream completes it, and the
    // caller's getResponseCode then reads the reply.
    HttpURLConnection connection = (HttpURLConnection)new URL("http://localhost:" + this.port + path).openConnection();
    connection.setConnectTimeout(timeout);
    connection.setReadTimeout(timeout);
    connection.setDoOutput(true);
    try (OutputStream out = connection.getOutputStream()) {
      out.write(body.getBytes(StandardCharsets.UTF_8));
    } 
    return connection;
  }
  
  public int getState() {
    return this.state;
  }
  
  public void setState(int state) {
    this.state = state;
  }
  
  public void setStatus(int status) {
    this.status = status;
  }
  
  public EngineRunner getRunner() {
    return this.runner;
  }
}
