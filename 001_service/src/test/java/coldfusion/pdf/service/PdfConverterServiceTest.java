/*
 * Runs the service end to end with real engine processes on ports 19310 and 19311. The ordered
 * tests share one Service through initialize, convert and shutdown, so order 1 must leave no
 * WebKit thread behind and order 4 must stop everything. The unordered crypto test needs no
 * engine. Service pins the ports and the engine command and sends convert to runConversion.
 */
package coldfusion.pdf.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Optional;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * One test instance for the whole class, so the service that order 2 sets is still there in orders
 * 3 and 4.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(OrderAnnotation.class)
class PdfConverterServiceTest {
  /**
   * portEnd is PORT + 1, so the range holds exactly two engines.
   */
  static final int PORT = 19310;

  @TempDir
  Path dir;

  Service service;

  static class Service extends PdfConverterService {
    final Path log;

    /**
     * engines becomes minService; 0 gives a pool with no instances, which the last shutdown check
     * uses.
     */
    Service(Path log, int engines) {
      this.log = log;
      this.config.setMinService(engines);
      this.config.setMaxService(2);
      this.config.setPortStart(PORT);
      this.config.setPortEnd(PORT + 1);
      this.config.setEngineCommand("java ../stubs/WebKitEngine.java");
    }

    @Override
    protected String getServiceName() {
      return "WEBKIT";
    }

    @Override
    protected String getLogPath() {
      return this.log.toString();
    }

    @Override
    public boolean convert(String xml, HttpServletResponse response, ConverterInstance instance, long timeout) throws PDFConversionException {
      return runConversion(xml, response, instance, timeout);
    }
  }

  /**
   * Finds the runner's thread by name among all live threads, so these tests depend on it being
   * named WebKitThread.
   */
  static Optional<Thread> webKitThread() {
    return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("WebKitThread")).findFirst();
  }

  /**
   * Goes through the shared converter as a caller would, requiring a true result and a PDF content
   * type before returning the body.
   */
  static byte[] convert(String xml) throws PDFConversionException {
    MockHttpServletResponse response = new MockHttpServletResponse();
    assertTrue(ConverterManager.getInstance().getConverter("WEBKIT").convert(xml, response, 30000));
    assertEquals("application/pdf", response.getContentType());
    return response.getContentAsByteArray();
  }

  @Test
  @Order(1)
  void initializeRejectsBadSettingsAndSilentEngines() throws Exception {
    Service bad = new Service(this.dir.resolve("bad.log"), 1);
    bad.getConfig().setMinService(-1);
    assertEquals(500, assertThrows(PDFConversionException.class, bad::initialize).getErrorCode());
    bad.getConfig().setMinService(1);
    bad.getConfig().setPortEnd(PORT);
    // portEnd equal to PORT leaves one port for a maxService of 2, which initialize rejects with
    // 500.
    assertEquals(500, assertThrows(PDFConversionException.class, bad::initialize).getErrorCode());
    // Both settings errors must be caught before the log file is created.
    assertFalse(Files.exists(bad.log));
    bad.getConfig().setPortEnd(PORT + 1);
    bad.getConfig().setEngineCommand("sleep 60");
    bad.getConfig().setWaitingQTimeout(500);
    // sleep 60 starts but never answers /init, so the 500 ms waitingQTimeout runs out and
    // initialize fails with 408.
    assertEquals(408, assertThrows(PDFConversionException.class, bad::initialize).getErrorCode());
    bad.getConfig().setEngineCommand("no-such-engine");
    // A command that cannot start makes initialize return false instead of throwing, and no WebKit
    // thread may remain.
    assertFalse(bad.initialize());
    assertFalse(webKitThread().isPresent());
  }

  @Test
  @Order(2)
  void initializeStartsEnginesLogAndThread() throws Exception {
    this.service = new Service(this.dir.resolve("service.log"), 2);
    assertTrue(this.service.initialize());
    assertTrue(Files.readString(this.service.log).contains("successful"));
    assertTrue(webKitThread().isPresent());
    // A successful connection shows that the second engine is listening.
    new Socket("localhost", PORT + 1).close();
  }

  @Test
  @Order(3)
  void convertReturnsPdfOverBothEngines() throws Exception {
    for (int i = 0; i < 3; i++) {
      byte[] pdf = convert("<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>Page " + i + "</p></body></html>");
      // Each reply must start with the PDF signature and contain its own page text.
      assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.ISO_8859_1));
      assertTrue(new String(pdf, StandardCharsets.ISO_8859_1).contains("(Page " + i + ")"));
    }
    // Malformed markup must come back with the engine's 500 and a reason that mentions XML.
    PDFConversionException e = assertThrows(PDFConversionException.class, () -> convert("<html><body>"));
    assertEquals(500, e.getErrorCode());
    assertTrue(e.getReason().contains("XML"), e.getReason());
    // Both instances must be back in the waiting queue after the failure, and a further conversion
    // must still succeed.
    assertEquals(2, this.service.servicePool.getWaitingQueue().size());
    convert("<p>again</p>");
  }

  @Test
  @Order(4)
  void shutdownEndsEnginesThreadAndLog() throws Exception {
    assertShutDown(this.service);
    // After shutdown, neither port accepts connections.
    for (int port : new int[] {PORT, PORT + 1})
      assertThrows(ConnectException.class, () -> new Socket("localhost", port).close());
    // A pool with zero engines must still initialize and shut down.
    Service empty = new Service(this.dir.resolve("empty.log"), 0);
    assertTrue(empty.initialize());
    assertShutDown(empty);
  }

  /**
   * Shutdown must replace the converter registered under WEBKIT, end the WebKit thread within 5 s
   * and release the log file's .lck lock.
   */
  static void assertShutDown(Service service) throws InterruptedException {
    Thread thread = webKitThread().get();
    WebKitConverter converter = ConverterManager.getInstance().getConverter("WEBKIT");
    service.shutdown();
    assertNotSame(converter, ConverterManager.getInstance().getConverter("WEBKIT"));
    thread.join(5000);
    assertFalse(thread.isAlive());
    assertFalse(Files.exists(Path.of(service.log + ".lck")));
  }

  @Test
  void encryptAndKeys() throws Exception {
    Service crypto = new Service(this.dir.resolve("crypto.log"), 1);
    byte[] cipherText = crypto.encrypt("plain text", "secret");
    // The key is rebuilt as the first 16 bytes of SHA-256 of "secret", so encrypt must derive its
    // key exactly this way.
    byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest("secret".getBytes(StandardCharsets.UTF_8)), 16);
    Cipher cipher = Cipher.getInstance("AES");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
    assertEquals("plain text", new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8));
    crypto.setKey("other");
    // setKey replaces the shared CryptoUtil key, so the same text encrypts differently.
    assertFalse(Arrays.equals(cipherText, CryptoUtil.encryptValue("plain text")));
    // 32 hex digits make 16 bytes, which are accepted; text that is not hex gives 500, and "0011",
    // which is only 2 bytes, is rejected.
    assertTrue(crypto.setCryptoParams("home", "00112233445566778899aabbccddeeff"));
    assertEquals(500, assertThrows(PDFConversionException.class, () -> crypto.setCryptoParams("home", "not hex")).getErrorCode());
    assertThrows(PDFConversionException.class, () -> crypto.setCryptoParams("home", "0011"));
  }
}
