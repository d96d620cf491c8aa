/*
 * A checked error from the encryption step, keeping the underlying cause.
 */
package coldfusion.pdf.service.crypt;

public class PDFgCryptoException extends Exception {
  public PDFgCryptoException(String message, Throwable cause) {
    super(message, cause);
  }
}
