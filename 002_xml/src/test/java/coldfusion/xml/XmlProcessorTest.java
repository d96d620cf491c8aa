/*
 * Exercises XmlProcessor end to end against a small order document: parsing from text, path and
 * URL, entity guards, well-formedness checks, DTD and XSD validation, node types, XSLT transforms
 * and XPath search. Files that the tests need are written into a JUnit temporary directory, which
 * is fresh for each test.
 */
package coldfusion.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.runtime.Array;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

class XmlProcessorTest {
	static final String XML = "<order id=\"7\"><item>pen</item><item>ink</item></order>";
	/**
	 * Allows at most two item elements under order, so INVALID, with three items, fails it while
	 * XML passes.
	 */
	static final String XSD = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"order\"><xs:complexType>"
			+ "<xs:sequence><xs:element name=\"item\" maxOccurs=\"2\"/></xs:sequence><xs:attribute name=\"id\"/></xs:complexType></xs:element></xs:schema>";
	static final String INVALID = "<order><item/><item/><item/></order>";
	/**
	 * An internal DTD that requires at least one item, prepended to documents in the DTD tests, so
	 * an empty order fails it.
	 */
	static final String DTD = "<!DOCTYPE order [<!ELEMENT order (item+)><!ELEMENT item (#PCDATA)><!ATTLIST order id CDATA #IMPLIED>]>";

	@TempDir
	Path dir;

	@Test
	void parseReadsTextFileAndUrl() throws Exception {
		Path file = Files.writeString(dir.resolve("order.xml"), XML);
		// The same content given as a literal string, a file path and a file URI must each parse
		// to the order element.
		for (String reference : List.of(XML, file.toString(), file.toUri().toString())) {
			XmlNodeList list = XmlProcessor.parse(reference, false);
			assertEquals("order", ((Document) list.getFirstNode()).getDocumentElement().getNodeName());
		}
		// An unclosed root is not well-formed, so parse throws instead of returning.
		assertThrows(XmlProcessException.class, () -> XmlProcessor.parse("<order>", false));
	}

	@Test
	void parseOptionsGuardEntities() throws Exception {
		Path secret = Files.writeString(dir.resolve("secret.txt"), "secret");
		String xxe = "<!DOCTYPE r [<!ENTITY x SYSTEM \"" + secret.toUri() + "\">]><r>&x;</r>";
		// With external entities turned off, the reference to the file expands to nothing, so the
		// file's text never reaches the document.
		Document doc = (Document) XmlProcessor.parse(xxe, false, Map.of(XmlProcessor.EXTERNAL_ENTITIES_KEY, false)).getFirstNode();
		assertEquals("", doc.getDocumentElement().getTextContent());
		// Each level multiplies by four: a is 4 characters, b is 16 and c is 64, so the two c
		// references give 128.
		String lol = "<!DOCTYPE r [<!ENTITY a \"aaaa\"><!ENTITY b \"&a;&a;&a;&a;\"><!ENTITY c \"&b;&b;&b;&b;\">]><r>&c;&c;</r>";
		Document expanded = (Document) XmlProcessor.parse(lol, false, Map.of()).getFirstNode();
		assertEquals(32 * 4, expanded.getDocumentElement().getTextContent().length());
		// The same document with an expansion limit of 5, which the nested references exceed, so
		// parsing fails.
		assertThrows(XmlProcessException.class, () -> XmlProcessor.parse(lol, false, Map.of(XmlProcessor.ENTITY_EXPANSION_LIMIT_KEY, "5")));
	}

	@Test
	void isXml() {
		assertTrue(XmlProcessor.IsXML(XML));
		assertFalse(XmlProcessor.IsXML("<order><item></order>"));
		assertFalse(XmlProcessor.IsXML("plain text"));
	}

	@Test
	void schemaValidateAgainstDtdAndXsd() throws Exception {
		// No schema argument is given, so validation uses the DOCTYPE prepended to the document.
		assertEquals(true, XmlProcessor.SchemaValidate(DTD + XML).get("status"));
		Map invalid = XmlProcessor.SchemaValidate(DTD + "<order/>");
		assertEquals(false, invalid.get("status"));
		assertFalse(((Array) invalid.get("errors")).isEmpty());
		Path xsd = Files.writeString(dir.resolve("order.xsd"), XSD);
		// The XSD must work both as inline text and as a file path.
		for (String schema : List.of(XSD, xsd.toString())) {
			assertEquals(true, XmlProcessor.SchemaValidate(XML, schema).get("status"));
			Map result = XmlProcessor.SchemaValidate(INVALID, schema, Map.of());
			assertEquals(false, result.get("status"));
			// The error raised for the extra element names item in its message.
			assertTrue(((Array) result.get("errors")).get(0).toString().contains("item"));
		}
	}

	@Test
	void parseWithSchema() {
		// The first node is the Document, so its first child is the order element.
		assertEquals("order", XmlProcessor.parse(XML, true, XSD).getFirstNode().getFirstChild().getNodeName());
		XmlProcessException e = assertThrows(XmlProcessException.class, () -> XmlProcessor.parse(INVALID, true, XSD, Map.of()));
		assertTrue(e.getMessage().contains("item"), e.getMessage());
	}

	@Test
	void getXmlNodeType() {
		XmlNodeList doc = XmlProcessor.parse(XML, false);
		assertEquals("DOCUMENT_NODE", XmlProcessor.getXmlNodeType(doc));
		// A node-set result comes back as an Array; here it holds the id attribute.
		Array attribute = (Array) XmlProcessor.search(doc, "/order/@id", null);
		assertEquals("ATTRIBUTE_NODE", XmlProcessor.getXmlNodeType(attribute.get(0)));
		// A plain string is not a parsed node, so it is rejected.
		assertThrows(XmlUnsupportedArgumentException.class, () -> XmlProcessor.getXmlNodeType(XML));
	}

	@Test
	void transformXslt2AndXslt1() throws Exception {
		String xsl2 = "<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"text\"/>"
				+ "<xsl:param name=\"who\"/><xsl:template match=\"/\"><xsl:value-of select=\"string-join(//item, '+'), $who\"/></xsl:template></xsl:stylesheet>";
		// In XSLT 2.0, value-of over a sequence joins the items with a single space, so the joined
		// items "pen+ink" are followed by " Ann".
		assertEquals("pen+ink Ann", XmlProcessor.transform(XML, xsl2, Map.of("who", "Ann"), true));
		Files.writeString(dir.resolve("items.xsl"), "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:template match=\"item\">[<xsl:value-of select=\".\"/>]</xsl:template></xsl:stylesheet>");
		// xml:base gives the inline stylesheet a base URI, so the relative include of items.xsl
		// resolves in the temporary directory.
		String based = "<xsl:stylesheet version=\"2.0\" xml:base=\"" + dir.toUri() + "\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:include href=\"items.xsl\"/><xsl:output method=\"text\"/><xsl:template match=\"/\"><xsl:apply-templates select=\"//item\"/></xsl:template></xsl:stylesheet>";
		assertEquals("[pen][ink]", XmlProcessor.transform(XML, based, null, true));
		Path xsl1 = Files.writeString(dir.resolve("order.xsl"), "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:include href=\"items.xsl\"/><xsl:output method=\"text\"/><xsl:param name=\"who\"/>"
				+ "<xsl:template match=\"/\"><xsl:value-of select=\"$who\"/><xsl:apply-templates select=\"//item\"/></xsl:template></xsl:stylesheet>");
		Node doc = XmlProcessor.parse(XML, false).getFirstNode();
		// Here the stylesheet is a file path and the source is an already parsed Node; the include
		// resolves next to that file.
		assertEquals("Bo[pen][ink]", XmlProcessor.transform(doc, xsl1.toString(), Map.of("who", "Bo"), false));
		// An element outside the XSLT namespace, with no version, is not a usable stylesheet, so
		// transform throws.
		assertThrows(XmlProcessException.class, () -> XmlProcessor.transform(XML, "<xsl:stylesheet/>", null, false));
	}

	@Test
	void search() {
		XmlNodeList doc = XmlProcessor.parse(XML, false);
		Array items = (Array) XmlProcessor.search(doc, "//item", null);
		// Each match is wrapped in its own XmlNodeList, and index 1 is the second item.
		assertEquals("ink", ((XmlNodeList) items.get(1)).getFirstNode().getTextContent());
		// Expressions that yield a number, boolean or string return that value directly; XPath
		// numbers are doubles, hence 2.0.
		assertEquals(2.0, XmlProcessor.search(doc, "count(//item)", null));
		// The variables map binds $want, and comparing a node-set to a string is true when any
		// node in it matches.
		assertEquals(true, XmlProcessor.search(doc, "//item = $want", Map.of("want", "ink")));
		assertEquals("pen", XmlProcessor.search(doc, "string(//item[1])", null));
		// An unclosed predicate is an XPath syntax error.
		assertThrows(XmlProcessor.XmlSearchException.class, () -> XmlProcessor.search(doc, "//item[", null));
	}
}
