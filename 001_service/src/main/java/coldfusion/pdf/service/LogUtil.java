/*
 * Sends the service logger to one appending file at a time. init closes any earlier handler first,
 * so repeated inits never stack handlers, and close removes the handler and releases the file's
 * .lck lock.
 */
package coldfusion.pdf.service;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/** The service's log, appended to the file given to init. */
public class LogUtil {
  private static final Logger logger = Logger.getLogger("coldfusion.pdf.service");
  
  private static FileHandler handler;
  
  public static synchronized void init(String path) throws IOException {
    close();
    handler = new FileHandler(path, true);
    handler.setFormatter(new SimpleFormatter());
    logger.addHandler(handler);
  }
  
  public static void log(Level level, String message) {
    logger.log(level, message);
  }
  
  /** The request on one line, cut to a readable length. */
  public static String formatRequest(String xml) {
    // null becomes "null", and whitespace runs become one space; over 200 characters, the first
    // 200 are kept plus "...".
    String request = String.valueOf(xml).replaceAll("\\s+", " ").trim();
    return request.length() > 200 ? request.substring(0, 200) + "..." : request;
  }
  
  public static synchronized void close() {
    if (handler != null) {
      logger.removeHandler(handler);
      handler.close();
      handler = null;
    } 
  }
}
