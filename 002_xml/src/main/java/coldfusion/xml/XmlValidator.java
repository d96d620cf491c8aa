/*
 * Runs the Xerces parser over an XML string with this object as its error handler, so each report
 * the parser sends is recorded in one of three lists and is not thrown by the handler. Each static
 * entry point builds a fresh validator, calls validate once, and then reads the lists.
 * doValidation returns the lists in a map with a status. parse throws when any error or fatal
 * error was recorded. isWellFormed only checks whether a plain SAX parse throws.
 */
package coldfusion.xml;

import coldfusion.runtime.Array;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.apache.xerces.jaxp.validation.XMLSchemaFactory;
import org.apache.xerces.parsers.SAXParser;
import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * One validation: its schema (none: the document's own DTD or schema), whether external entities
 * are read, and the warnings, errors and fatal errors that the parser reports.
 */
public class XmlValidator implements ErrorHandler {
	private final String schema;
	/**
	 * Starts from the process-wide XmlProcessor setting. validate reads this value when it
	 * configures the factory, so a change only takes effect if it is made before that call.
	 */
	private boolean allowXXE = XmlProcessor.allowExternalEntities;
	private final Array warnings = new Array();
	private final Array errors = new Array();
	private final Array fatalErrors = new Array();

	private XmlValidator(String schema) {
		this.schema = schema;
	}

	public String getSchema() {
		return schema;
	}

	public void setAllowXXE(boolean allowXXE) {
		this.allowXXE = allowXXE;
	}

	/**
	 * Only the message text is kept; the line and column carried by the SAXParseException are
	 * dropped.
	 */
	@Override
	public void warning(SAXParseException e) {
		warnings.add(e.getMessage());
	}

	@Override
	public void error(SAXParseException e) {
		errors.add(e.getMessage());
	}

	@Override
	public void fatalError(SAXParseException e) {
		fatalErrors.add(e.getMessage());
	}

	public static Map doValidation(String xml) {
		return doValidation(xml, null, null);
	}

	public static Map doValidation(String xml, String schema) {
		return doValidation(xml, schema, null);
	}

	/**
	 * status is true only when errors and fatalErrors are both empty, and warnings never change
	 * it. The map holds the validator's own Array objects as they are. For example, the order XSD
	 * allows two item elements, so a document with three gives status false and a message in
	 * errors.
	 */
	public static Map doValidation(String xml, String schema, Map xmlParserOptions) {
		XmlValidator validator = new XmlValidator(schema);
		validator.validate(xml, xmlParserOptions);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("status", validator.isValid());
		result.put("errors", validator.errors);
		result.put("fatalErrors", validator.fatalErrors);
		result.put("warnings", validator.warnings);
		return result;
	}

	public static boolean isWellFormed(String xml) {
		return isWellFormed(xml, null);
	}

	/**
	 * Gives true whenever the parse finishes without throwing. A recoverable error only lands in
	 * the lists of a discarded XmlValidator, so it does not make the result false. Any exception,
	 * whether from parsing or I/O, gives false.
	 */
	public static boolean isWellFormed(String xml, Map xmlParserOptions) {
		try {
			XMLReader reader = new SAXParser();
			XmlProcessor.addParserPropertiesFromOptions(reader, null, xmlParserOptions);
			reader.setErrorHandler(new XmlValidator(null));
			reader.parse(XmlProcessor.getXMLInputSource(xml));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static XmlNodeList parse(String xml, boolean caseSensitive, String schema) {
		return parse(xml, caseSensitive, schema, null);
	}

	/**
	 * The check must come before building the list, because validate returns a null Document after
	 * a fatal error. Fatal errors are appended to errors and every message is joined with single
	 * spaces, so errors ["a"] and fatal errors ["b"] give "a b". Warnings are left out.
	 */
	public static XmlNodeList parse(String xml, boolean caseSensitive, String schema, Map xmlParserOptions) {
		XmlValidator validator = new XmlValidator(schema);
		Document doc = validator.validate(xml, xmlParserOptions);
		if (!validator.isValid()) {
			validator.errors.addAll(validator.fatalErrors);
			throw new XmlProcessException("Validating", StringUtils.join(validator.errors, " "));
		}
		return new XmlNodeList(doc, caseSensitive);
	}

	private boolean isValid() {
		return errors.isEmpty() && fatalErrors.isEmpty();
	}

	// Returns null when the document is not well-formed; the reason is in fatalErrors
	private Document validate(String xml, Map xmlParserOptions) {
		try {
			DocumentBuilderFactory factory = new DocumentBuilderFactoryImpl();
			factory.setNamespaceAware(true);
			// A blank schema switches on DTD validation and applies XmlProcessor's default
			// validation attributes. A non-blank schema is compiled and set on the factory, so the
			// parse checks the document against that schema instead.
			if (StringUtils.isBlank(schema)) {
				factory.setValidating(true);
				for (Map.Entry<String, Object> attribute : XmlProcessor.domDefaultValidationAttributes.entrySet()) {
					factory.setAttribute(attribute.getKey(), attribute.getValue());
				}
			} else {
				SchemaFactory schemaFactory = new XMLSchemaFactory();
				// Problems in the schema itself go to the same lists as problems in the document.
				// A schema that cannot be compiled makes newSchema throw SAXException, which ends
				// in a null result.
				schemaFactory.setErrorHandler(this);
				factory.setSchema(schemaFactory.newSchema(XmlProcessor.getStreamSource(schema)));
			}
			XmlProcessor.addParserPropertiesFromOptions(factory, this, xmlParserOptions);
			// These two features are set after the options are applied, so allowXXE decides
			// external general and parameter entities whatever the options said about them.
			factory.setFeature(XmlProcessor.EXTERNAL_ENTITIES_FEATURE, allowXXE);
			factory.setFeature(XmlProcessor.EXTERNAL_PARAMETER_ENTITIES_FEATURE, allowXXE);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(this);
			return builder.parse(XmlProcessor.getXMLInputSource(xml));
		} catch (SAXException e) {
			return null;
		} catch (ParserConfigurationException e) {
			throw new XmlConfigurationException("Parser", e.getMessage());
		} catch (IOException e) {
			throw new XmlIOException(e);
		}
	}
}
