/*
 * Builds the engine instances for one settings object and holds the queue from which requests take
 * a ready instance.
 */
package coldfusion.pdf.service;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** The pool: minService engine instances on ports portStart, portStart+1, ... up to portEnd. */
public class PdfEngineManager {
  private final List<ConverterInstance> services = new ArrayList<>();
  
  // The instances ready for work
  private final BlockingQueue<ConverterInstance> waitingQueue = new LinkedBlockingQueue<>();
  
  public PdfEngineManager(PdfRequestContext context) {
    // The loop stops at minService instances or at portEnd, whichever comes first. portStart
    // 19310, minService 2 and portEnd 19311 give two instances, and minService 0 gives none; no
    // instance is started here.
    for (int port = context.getPortStart(); port < context.getPortStart() + context.getMinService() && port <= context.getPortEnd(); port++)
      this.services.add(new ConverterInstance(context, port)); 
  }
  
  public List<ConverterInstance> getServices() {
    return this.services;
  }
  
  public BlockingQueue<ConverterInstance> getWaitingQueue() {
    return this.waitingQueue;
  }
}
