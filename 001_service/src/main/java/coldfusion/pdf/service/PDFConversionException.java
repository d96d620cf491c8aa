/*
 * A checked error carrying an HTTP-style code and a reason, such as 408 for timeouts, 503 for
 * refused connections and 500 otherwise. The message reads "code: reason". The three-argument form
 * replaces the stack trace, and getTrace renders it as text.
 */
package coldfusion.pdf.service;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PDFConversionException extends Exception {
  private final int errorCode;
  
  private final String reason;
  
  public PDFConversionException(int errorCode, String reason) {
    super(errorCode + ": " + reason);
    this.errorCode = errorCode;
    this.reason = reason;
  }
  
  public PDFConversionException(int errorCode, String reason, StackTraceElement[] trace) {
    this(errorCode, reason);
    setStackTrace(trace);
  }
  
  public int getErrorCode() {
    return this.errorCode;
  }
  
  public String getReason() {
    return this.reason;
  }
  
  public String getTrace() {
    StringWriter trace = new StringWriter();
    printStackTrace(new PrintWriter(trace));
    return trace.toString();
  }
}
