/*
 * Hands conversion requests from caller threads to the one WebKit thread. convert wraps the work
 * in a FutureTask, queues it and blocks on the result, while the runner loop takes each task
 * through takeRequest and runs it. The task waits up to waitingQTimeout ms for a free instance,
 * then calls the attached service's convert. close cancels whatever is still queued.
 */
package coldfusion.pdf.service;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletResponse;

/** The callers' entry: requests wait in a queue until the WebKit thread runs them. */
public class WebKitConverter {
  private final BlockingQueue<FutureTask<Boolean>> requests = new LinkedBlockingQueue<>();
  
  // null while no service is attached
  private PdfConverterService service;
  
  public synchronized void attach(PdfConverterService service) {
    this.service = service;
  }
  
  /** Queues the request and waits for its result. */
  public boolean convert(String xmlString, HttpServletResponse response, long timeout) throws PDFConversionException {
    FutureTask<Boolean> request;
    // Reading the service and queuing under the same lock means close cannot slip in between: a
    // request is either drained and cancelled by close or sees null and fails with 503.
    synchronized (this) {
      PdfConverterService attached = this.service;
      if (attached == null)
        throw new PDFConversionException(503, "No service is attached to the converter"); 
      request = new FutureTask<>(() -> {
        ConverterInstance instance = attached.servicePool.getWaitingQueue().poll(attached.getConfig().getWaitingQTimeout(), TimeUnit.MILLISECONDS);
        return attached.convert(xmlString, response, instance, timeout);
      });
      this.requests.add(request);
    } 
    try {
      return request.get();
    } catch (ExecutionException e) {
      // The task's own PDFConversionException is rethrown as it is, keeping its code; any other
      // cause becomes 500.
      if (e.getCause() instanceof PDFConversionException)
        throw (PDFConversionException)e.getCause(); 
      throw new PDFConversionException(500, String.valueOf(e.getCause()));
    } catch (CancellationException | InterruptedException e) {
      throw new PDFConversionException(503, "The converter was shut down");
    } 
  }
  
  FutureTask<Boolean> takeRequest() throws InterruptedException {
    return this.requests.take();
  }
  
  /** Detaches the service; the requests still queued fail. */
  synchronized void close() {
    this.service = null;
    for (FutureTask<Boolean> request; (request = this.requests.poll()) != null; )
      request.cancel(false); 
  }
}
