// Stand-in for the WebKit engine, which is a renderer and is not rebuilt here: just enough for the
// PDF service to run. JDK only; start it as `java stubs/WebKitEngine.java PORT`. It answers HTTP on
// the loopback address at PORT: /init with 200; /convert parses the posted document and answers a
// one-page PDF that shows its text, or 500 with the parser's message. It ends when its standard
// input closes, so it never outlives the JVM that started it.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

public class WebKitEngine {
  public static void main(String[] args) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.createContext("/init", exchange -> reply(exchange, 200, new byte[0]));
    server.createContext("/convert", exchange -> {
      byte[] pdf;
      try {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        pdf = pdf(factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement().getTextContent());
      } catch (Exception e) {
        reply(exchange, 500, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        return;
      }
      reply(exchange, 200, pdf);
    });
    server.start();
    while (System.in.read() != -1) {
      // wait for the starting JVM to close standard input
    }
    System.exit(0);
  }

  static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  // A PDF of one page with the text on one line in Helvetica
  static byte[] pdf(String text) {
    String line = text.replaceAll("\\s+", " ").trim().replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    String content = "BT /F1 12 Tf 72 720 Td (" + line + ") Tj ET";
    String[] objects = {
      "<< /Type /Catalog /Pages 2 0 R >>",
      "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
      "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
      "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
      "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
    StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
    StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
    for (int i = 0; i < objects.length; i++) {
      xref.append(String.format("%010d 00000 n \n", pdf.length()));
      pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
    }
    int start = pdf.length();
    pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
    return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
  }
}
