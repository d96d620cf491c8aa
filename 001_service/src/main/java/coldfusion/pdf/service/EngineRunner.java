/*
 * Starts one engine as a child process. The command is split on whitespace with no quoting, and
 * the child's output and errors go to this JVM's own streams.
 */
package coldfusion.pdf.service;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;

/** The process of one engine. Its standard input stays open until the engine is stopped. */
public class EngineRunner {
  private final Process process;
  
  public EngineRunner(String commandLine) throws PDFConversionException {
    try {
      this.process = new ProcessBuilder(commandLine.trim().split("\\s+")).redirectOutput(Redirect.INHERIT).redirectError(Redirect.INHERIT).start();
    } catch (IOException e) {
      throw new PDFConversionException(500, "Cannot start the engine " + commandLine + ": " + e.getMessage());
    } 
  }
  
  public boolean isRunning() {
    return this.process.isAlive();
  }
  
  public void stop() {
    this.process.destroy();
    try {
      this.process.waitFor();
    } catch (InterruptedException e) {
      // An interrupt ends the wait early and is flagged again so that the caller still sees it.
      Thread.currentThread().interrupt();
    } 
  }
}
