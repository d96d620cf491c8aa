package coldfusion.pdf.service;

/** The body of the WebKit thread: runs the converter's queued requests until shutdown. */
public class WebKitRunner implements Runnable {
  private final WebKitConverter converter;
  
  private volatile boolean running = true;
  
  private volatile Thread thread;
  
  private WebKitRunner(WebKitConverter converter) {
    this.converter = converter;
  }
  
  public static WebKitRunner create(WebKitConverter converter) {
    return new WebKitRunner(converter);
  }
  
  @Override
  public void run() {
    this.thread = Thread.currentThread();
    try {
      while (this.running)
        this.converter.takeRequest().run(); 
    } catch (InterruptedException e) {
      // shut down while waiting
    } 
  }
  
  /** Stops taking requests and fails those still queued; now also interrupts a waiting thread. */
  public void shutdown(boolean now) {
    this.running = false;
    this.converter.close();
    Thread waiting = this.thread;
    if (now && waiting != null)
      waiting.interrupt(); 
  }
}
