package coldfusion.pdf.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the engine pool of each engine name. */
public class ServicePoolManager {
  private static final ServicePoolManager instance = new ServicePoolManager();
  
  private final Map<String, PdfEngineManager> pools = new ConcurrentHashMap<>();
  
  public static ServicePoolManager getInstance() {
    return instance;
  }
  
  /** A new pool for the service's settings, in place of any pool under that name. */
  public PdfEngineManager createPool(String name, PdfConverterService service) {
    PdfEngineManager pool = new PdfEngineManager(service.getConfig());
    this.pools.put(name, pool);
    return pool;
  }
  
  public void release(String name) {
    this.pools.remove(name);
  }
}
