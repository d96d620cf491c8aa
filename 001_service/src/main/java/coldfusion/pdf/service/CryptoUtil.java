/*
 * Holds one process-wide AES key and encrypts UTF-8 text with it. The key comes from hashing a
 * passphrase (setSecretKey, or its alias setKey) or from raw hex bytes (setCryptoParams), and
 * whichever setter ran last wins. encryptValue fails until one of them has run.
 */
package coldfusion.pdf.service;

import coldfusion.pdf.service.crypt.PDFgCryptoException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Encrypts values with one AES key. */
public class CryptoUtil {
  /**
   * volatile so that a key set on one thread is seen by threads that encrypt; null until a setter
   * runs.
   */
  private static volatile SecretKeySpec secretKey;
  
  /** The key from text: the first 16 bytes of its SHA-256 digest. */
  public static void setSecretKey(String key) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
      // Example: hashing "secret" and keeping 16 bytes gives the AES-128 key that the test
      // rebuilds to decrypt the output.
      secretKey = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    } 
  }
  
  public static void setKey(String key) {
    setSecretKey(key);
  }
  
  /** The key from hex text of 16, 24 or 32 bytes. */
  public static void setCryptoParams(String cfyHome, String hexKey) throws PDFConversionException {
    byte[] key;
    try {
      key = HexFormat.of().parseHex(hexKey);
    } catch (IllegalArgumentException e) {
      throw new PDFConversionException(500, "The crypto key is not hex: " + e.getMessage());
    } 
    // These are the AES-128, -192 and -256 key sizes; "0011" parses to 2 bytes and is rejected
    // here.
    if (key.length != 16 && key.length != 24 && key.length != 32)
      throw new PDFConversionException(500, "The crypto key must be 16, 24 or 32 bytes"); 
    secretKey = new SecretKeySpec(key, "AES");
  }
  
  public static byte[] encryptValue(String plainText) throws PDFgCryptoException {
    if (secretKey == null)
      throw new PDFgCryptoException("No key is set", null); 
    try {
      // A Cipher is created per call because one instance is not safe to share between threads;
      // plain "AES" takes the provider's default mode and padding.
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.ENCRYPT_MODE, secretKey);
      return cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
    } catch (GeneralSecurityException e) {
      throw new PDFgCryptoException(e.getMessage(), e);
    } 
  }
}
