/*
 * The contract of a converter service: it converts a document through a given engine instance into
 * the response, exposes its settings, shuts down and manages the encryption key.
 */
package coldfusion.pdf.service;

import coldfusion.pdf.service.crypt.PDFgCryptoException;

import javax.servlet.http.HttpServletResponse;

public interface PdfConverter {
  boolean convert(String xmlString, HttpServletResponse response, ConverterInstance service, long timeout) throws PDFConversionException;
  
  PdfRequestContext getConfig();
  
  void shutdown();
  
  byte[] encrypt(String plainText, String key) throws PDFgCryptoException;
  
  void setKey(String key);
  
  boolean setCryptoParams(String cfyHome, String hexKey) throws PDFConversionException;
}
