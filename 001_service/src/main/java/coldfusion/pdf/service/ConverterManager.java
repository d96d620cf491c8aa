/*
 * A singleton registry from engine name to WebKitConverter. computeIfAbsent creates one converter
 * per name even under concurrent calls, and after release the next lookup builds a new one.
 */
package coldfusion.pdf.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the converter of each engine name, made on first use. */
public class ConverterManager {
  private static final ConverterManager instance = new ConverterManager();
  
  private final Map<String, WebKitConverter> converters = new ConcurrentHashMap<>();
  
  public static ConverterManager getInstance() {
    return instance;
  }
  
  public WebKitConverter getConverter(String name) {
    return this.converters.computeIfAbsent(name, key -> new WebKitConverter());
  }
  
  public void release(String name) {
    this.converters.remove(name);
  }
}
