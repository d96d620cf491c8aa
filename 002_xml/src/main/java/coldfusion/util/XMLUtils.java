package coldfusion.util;

import coldfusion.xml.XmlProcessor;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.s9api.Processor;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XMLUtils {
	/** A Saxon-HE processor whose parser reads no external entities. */
	public static Processor getSecureProcessor() {
		Processor processor = new Processor(false);
		ParseOptions options = processor.getUnderlyingConfiguration().getParseOptions();
		options.addParserFeature(XmlProcessor.EXTERNAL_ENTITIES_FEATURE, false);
		options.addParserFeature(XmlProcessor.EXTERNAL_PARAMETER_ENTITIES_FEATURE, false);
		return processor;
	}

	/** The JDK's own XSLT 1 factory with secure processing on. */
	public static TransformerFactory getSecureTransformerFactory() throws TransformerConfigurationException {
		TransformerFactory factory = TransformerFactory.newDefaultInstance();
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		return factory;
	}

	/**
	 * Unless entities are allowed, a stream stylesheet is read by a parser that loads no external
	 * entities and no external DTD.
	 */
	public static Source toSecureStylesheetSource(Source source, boolean allowEntities) throws TransformerConfigurationException {
		if (allowEntities || !(source instanceof StreamSource)) {
			return source;
		}
		try {
			XMLReader reader = new SAXParser();
			reader.setFeature(XmlProcessor.EXTERNAL_ENTITIES_FEATURE, false);
			reader.setFeature(XmlProcessor.EXTERNAL_PARAMETER_ENTITIES_FEATURE, false);
			reader.setFeature(XmlProcessor.LOAD_EXTERNAL_DTD_FEATURE, false);
			return new SAXSource(reader, SAXSource.sourceToInputSource(source));
		} catch (SAXException e) {
			throw new TransformerConfigurationException(e);
		}
	}

	/** Each source that the resolver returns goes through toSecureStylesheetSource. */
	public static URIResolver secureStylesheetResolver(URIResolver resolver, boolean allowEntities) {
		return (href, base) -> toSecureStylesheetSource(resolver.resolve(href, base), allowEntities);
	}
}
