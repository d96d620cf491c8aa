/*
 * Parses, validates, transforms and queries XML, turning strings, URLs or file paths into DOM
 * documents wrapped in XmlNodeList. A static initializer reads system properties into shared
 * static state: the external-entity default, the entity expansion limit on one shared Xerces
 * SecurityManager, and two attribute tables for DOM builders. Per-call option maps can override
 * the first two through getAllowXXE and getXMLSecurityManager. Input references go through
 * getXMLInputSource, getInputSource or getStreamSource, which treat text as inline XML when it
 * starts with '<' or is longer than 2000 characters, and otherwise try a URL, then a file, then a
 * file under the template base directory. XSLT 2 transforms and XPath searches share one lazily
 * created Saxon Processor, while XSLT 1 transforms go through a JAXP TransformerFactory.
 */
package coldfusion.xml;

import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.ExpressionException;
import coldfusion.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.s9api.XsltTransformer;
import net.sf.saxon.sxpath.XPathStaticContext;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

import org.apache.commons.lang3.StringUtils;
import org.apache.xerces.jaxp.DocBuilderHelper;
import org.apache.xerces.util.SecurityManager;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

public class XmlProcessor {
	/**
	 * System property names, read once in the static initializer below.
	 */
	public final static String ALLOW_EXTERNAL_ENTITIES = "coldfusion.xml.allowExternalEntities";
	public final static String ENTITY_EXPANSION_LIMIT = "coldfusion.xml.entityExpansionLimit";
	/**
	 * Feature and property URIs handed to Xerces and SAX parsers when entity handling and limits
	 * are configured.
	 */
	public final static String EXTERNAL_ENTITIES_FEATURE = "http://xml.org/sax/features/external-general-entities";
	public final static String EXTERNAL_PARAMETER_ENTITIES_FEATURE = "http://xml.org/sax/features/external-parameter-entities";
	public final static String DISALLOW_DOCTYPE_DECL_FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";
	public final static String LOAD_EXTERNAL_DTD_FEATURE = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
	public final static String SECURITY_MANAGER_FEATURE = "http://apache.org/xml/properties/security-manager";
	
	/**
	 * Process-wide default for external entities, false unless the system property sets it;
	 * getAllowXXE falls back to it whenever an option map lacks the key.
	 */
	public static boolean allowExternalEntities = false;
	/**
	 * Keys looked up, as written, in the per-call parser option maps.
	 */
	public final static String EXTERNAL_ENTITIES_KEY = "ALLOWEXTERNALENTITIES";
	public final static String ENTITY_EXPANSION_LIMIT_KEY = "ENTITYEXPANSIONLIMIT";
	
	/**
	 * Shared by every parse that needs no custom limit; its entity expansion limit may be raised
	 * or lowered once at class load, and per-call limits get a new manager instead of changing
	 * this one.
	 */
	final static SecurityManager xmlSecurityManager = new SecurityManager();
	
	/**
	 * Volatile so that the double-checked locking in getProcessor publishes a fully built instance
	 * to other threads.
	 */
	private static volatile Processor processor;
	
	/**
	 * When true, doTransform ignores a request for XSLT 2 and takes the XSLT 1 path, because it
	 * tests useXSLT2 && !overrideUseXSLT2.
	 */
	private static boolean overrideUseXSLT2 = false;
	
	/**
	 * Shared attribute table for DOM builders; parse clones it before swapping in a different
	 * security manager so this copy stays unchanged for other callers.
	 */
	static Hashtable<String, Object> domDefaultAttributes = new Hashtable<String, Object>();
    /**
     * Turns on schema validation and full schema checking, with the same shared security manager.
     */
    static Hashtable<String, Object> domDefaultValidationAttributes = new Hashtable<String, Object>();

	
	static{
		String property = System.getProperty("coldfusion.xml.usexslt1");
		if(property!=null){
			overrideUseXSLT2 = Cast._boolean(property,false);
		}
		
		property = System.getProperty(ALLOW_EXTERNAL_ENTITIES);
		if(property!=null){
			allowExternalEntities = Cast._boolean(property,true);
		}
		
		// Integer.getInteger returns the manager's current limit when the property is absent or
		// not an integer; only a positive value is applied, so 0 or -5 leaves the built-in limit.
		int temp = Integer.getInteger(ENTITY_EXPANSION_LIMIT, xmlSecurityManager.getEntityExpansionLimit());
		if(temp>0){
			xmlSecurityManager.setEntityExpansionLimit(temp);
		}
		// DTD grammar loading and external DTD loading are off for every DOM parse that uses these
		// defaults.
		domDefaultAttributes.put("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", Boolean.FALSE);
        domDefaultAttributes.put(LOAD_EXTERNAL_DTD_FEATURE, Boolean.FALSE);
        domDefaultAttributes.put(SECURITY_MANAGER_FEATURE, xmlSecurityManager);
        
        domDefaultValidationAttributes.put("http://apache.org/xml/features/validation/schema", Boolean.TRUE);
        domDefaultValidationAttributes.put("http://apache.org/xml/features/validation/schema-full-checking", Boolean.TRUE);
        domDefaultValidationAttributes.put(SECURITY_MANAGER_FEATURE, xmlSecurityManager);
	}
	
	
	public static Map SchemaValidate(String xmlStr){
		return XmlValidator.doValidation(xmlStr);
	}
	
	public static Map SchemaValidate(Object obj, String XmlSchema){
	    Map retval;
	    // Non-string values are validated through their toString form; a null obj throws
	    // NullPointerException here.
	    if( obj instanceof String )
	        retval = XmlValidator.doValidation( (String)obj, XmlSchema);
	    else
	        retval = XmlValidator.doValidation( obj.toString(), XmlSchema );
		
		return retval;
	}
	
	public static Map SchemaValidate(Object obj, String XmlSchema, Map xmlParserOptions){
	    Map retval;
	    if( obj instanceof String )
	        retval = XmlValidator.doValidation( (String)obj, XmlSchema, xmlParserOptions);
	    else
	        retval = XmlValidator.doValidation( obj.toString(), XmlSchema, xmlParserOptions );
		
		return retval;
	}
	
	public static boolean IsXML(String str){
		 
		return XmlValidator.isWellFormed(str);
	}

    public static boolean IsXML(String str, Map xmlParserOptions) {

        return XmlValidator.isWellFormed(str, xmlParserOptions);
    }

	/**
	 * Only the first node of an XmlNodeList is inspected; any other argument, or a list with no
	 * first node, throws XmlUnsupportedArgumentException instead of returning null.
	 */
	public static String getXmlNodeType(Object obj){
		String nodeTypeStr = null;
		if( obj instanceof XmlNodeList && ((XmlNodeList)obj).getFirstNode() != null){
			Node node = ((XmlNodeList)obj).getFirstNode();
			short nodeType = node.getNodeType();
			switch(nodeType){
			case Node.ELEMENT_NODE:
				nodeTypeStr = "ELEMENT_NODE";
				break;
			case Node.ATTRIBUTE_NODE:
				nodeTypeStr = "ATTRIBUTE_NODE";
				break;
			case Node.TEXT_NODE:
				nodeTypeStr = "TEXT_NODE";
				break;
			case Node.CDATA_SECTION_NODE:
				nodeTypeStr = "CDATA_SECTION_NODE";
				break;
			case Node.ENTITY_REFERENCE_NODE:
				nodeTypeStr = "ENTITY_REFERENCE_NODE";
				break;
			case Node.ENTITY_NODE:
				nodeTypeStr = "ENTITY_NODE";
				break;
			case Node.PROCESSING_INSTRUCTION_NODE:
				nodeTypeStr = "PROCESSING_INSTRUCTION_NODE";
				break;
			case Node.COMMENT_NODE:
				nodeTypeStr = "COMMENT_NODE";
				break;
			case Node.DOCUMENT_NODE:
				nodeTypeStr = "DOCUMENT_NODE";
				break;
			case Node.DOCUMENT_TYPE_NODE:
				nodeTypeStr = "DOCUMENT_TYPE_NODE";
				break;
			case Node.DOCUMENT_FRAGMENT_NODE:
				nodeTypeStr = "DOCUMENT_FRAGMENT_NODE";
				break;
			case Node.NOTATION_NODE:
				nodeTypeStr = "NOTATION_NODE";
				break;
			// Node type codes outside the twelve DOM constants map to "unknown".
			default:
				nodeTypeStr = "unknown";
			}
		} else {
			throw new XmlUnsupportedArgumentException("XmlGetNodeType", "XmlDocument");
		}
		return nodeTypeStr;
	}

    public static XmlNodeList parse(String xmlStr, boolean caseSensitive) {
        return parse(xmlStr, caseSensitive, (Map)null);
	}
	
    /**
     * Resolves the reference to an InputSource, builds a Xerces DocumentBuilder from the default
     * attributes plus entity features, parses, and wraps the Document with the caseSensitive flag.
     * Factory errors become XmlFactoryConfigurationException, SAX and I/O errors become
     * XmlProcessException, and IllegalArgumentException propagates unchanged.
     */
    public static XmlNodeList parse(String xmlStr, boolean caseSensitive, Map xmlParserOptions) {

        InputSource input = getXMLInputSource(xmlStr);
		Document doc;
		DocumentBuilder builder = null;
        try {
    		if (xmlParserOptions == null) {
    			// Without options the global external-entity default decides the features; when it
    			// allows external entities the features table is null.
    			builder = DocBuilderHelper.getDocumentBuilder(domDefaultAttributes, getEntityFeatures(allowExternalEntities), false);
    		}
    		else {
    			// Starts as the shared table itself and is only replaced by a copy when a custom
    			// security manager is needed.
    			Hashtable<String, Object> attributes = domDefaultAttributes;
    			
    			boolean allowXXE = getAllowXXE(xmlParserOptions);
    			
    			Hashtable<String, Object> features = getEntityFeatures(allowXXE);

    			SecurityManager manager = getXMLSecurityManager(xmlParserOptions);
    			
    			// only copy the default attributes when a non-default security manager is needed
    			if (manager != xmlSecurityManager) {
    				// The clone is shallow, but only the security manager entry changes, so the
    				// shared table and its manager are left untouched.
    				attributes = (Hashtable<String, Object>)domDefaultAttributes.clone();
    				attributes.put(SECURITY_MANAGER_FEATURE, manager);
    			}
    			builder = DocBuilderHelper.getDocumentBuilder(attributes, features, false);
    		}

    		doc = builder.parse(input);
        } catch (FactoryConfigurationError e) {
            throw new XmlFactoryConfigurationException("Parser");
        } catch (org.xml.sax.SAXException e) {
            throw new XmlProcessException("Parsing", e.getMessage());
        } catch (java.io.IOException e) {
            throw new XmlProcessException("Parsing", e.getMessage());
        } catch (IllegalArgumentException e) {
            throw e;
        }
        return new XmlNodeList(doc, caseSensitive);
    }

    /**
     * Returns null when external entities are allowed, leaving the builder's own defaults;
     * otherwise disables external general and parameter entities and external DTD loading, while
     * disallow-doctype-decl is false so documents with a DOCTYPE still parse.
     */
    private static Hashtable<String, Object> getEntityFeatures(boolean allowXXE) {
        if (allowXXE) {
            return null;
        }
        Hashtable<String, Object> features = new Hashtable<String, Object>();
        features.put(EXTERNAL_ENTITIES_FEATURE, false);
        features.put(EXTERNAL_PARAMETER_ENTITIES_FEATURE, false);
        features.put(DISALLOW_DOCTYPE_DECL_FEATURE, false);
        features.put(LOAD_EXTERNAL_DTD_FEATURE, false);
        return features;
    }

    /**
     * Applies per-call options to a DocumentBuilderFactory or an XMLReader; any other parser
     * object is left unchanged. The security manager is always set on those two types, but the
     * entity features are set here only when no validator is passed. A validator receives the
     * allowXXE value only when its schema is blank.
     */
    static void addParserPropertiesFromOptions(
        Object xmlParser,
        XmlValidator validator,
        Map xmlParserOptions) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {

        boolean allowXXE = getAllowXXE(xmlParserOptions);
        boolean allowXXESetOnValidator = false;
        // For example, a validator whose schema is "a.xsd" gets no setAllowXXE call, and the
        // factory features below are skipped too because the flag is already true.
        if (validator != null) {
            allowXXESetOnValidator = true;
            if (StringUtils.isBlank(validator.getSchema())) {
                validator.setAllowXXE(allowXXE);
            }
        }
        SecurityManager manager = getXMLSecurityManager(xmlParserOptions);
        if (xmlParser instanceof DocumentBuilderFactory) {
            DocumentBuilderFactory factory = (DocumentBuilderFactory)xmlParser;
            if (!allowXXESetOnValidator) {
              factory.setFeature(EXTERNAL_ENTITIES_FEATURE, allowXXE);
              factory.setFeature(EXTERNAL_PARAMETER_ENTITIES_FEATURE, allowXXE);
            }
            factory.setAttribute(SECURITY_MANAGER_FEATURE, manager);
        } else if (xmlParser instanceof XMLReader) {
            XMLReader parser = (XMLReader)xmlParser;
            if (!allowXXESetOnValidator) {
              parser.setFeature(EXTERNAL_ENTITIES_FEATURE, allowXXE);
              parser.setFeature(EXTERNAL_PARAMETER_ENTITIES_FEATURE, allowXXE);
            }
            parser.setProperty(SECURITY_MANAGER_FEATURE, manager);
        }
    }


	
	/**
	 * A value under ALLOWEXTERNALENTITIES wins, converted by Cast with the global default as the
	 * second argument; a null map or a missing key yields the global default.
	 */
	static boolean getAllowXXE(Map xmlParserOptions) {
		if (xmlParserOptions != null) {
			Object value = xmlParserOptions.get(XmlProcessor.EXTERNAL_ENTITIES_KEY);
			if (value != null) {
				return Cast._boolean(value, allowExternalEntities);
			}
		}
		return allowExternalEntities;
	}
	
	/**
	 * A positive limit creates a new manager for this call only. For example,
	 * ENTITYEXPANSIONLIMIT=500 gives a fresh manager limited to 500, while 0, -1 or text that Cast
	 * cannot convert keeps the shared manager.
	 */
	static SecurityManager getXMLSecurityManager(Map xmlParserOptions) {
		SecurityManager manager = xmlSecurityManager;
		if (xmlParserOptions != null) {
			Object value = xmlParserOptions.get(XmlProcessor.ENTITY_EXPANSION_LIMIT_KEY);
			if (value != null) {
				try {
					int limit = Cast._int(value);
					if (limit > 0) {
						manager = new SecurityManager();
						manager.setEntityExpansionLimit(limit);
					}
				}
				catch (Exception e) {
					// an unusable limit keeps the default security manager
				}
			}
		}
		return manager;
	}
	
	/**
	 * Tries the reference as a URL, then as a file path, then as a path under the template base
	 * directory. It returns null when none matches so callers can treat the text as inline data,
	 * and the caller owns and must close any stream returned.
	 */
	public static InputStream getXMLInputStream(String xmlreference) {
		InputStream stream = null;
		try{
			
			// A reference such as "config.xml" has no protocol, so this throws
			// MalformedURLException and lookup continues with files; I/O errors from a real URL
			// become XmlIOException.
			URL url = new URL(xmlreference);
			URLConnection connection = url.openConnection();
			stream = connection.getInputStream();
		}
		catch (MalformedURLException e){
			// not a URL, try it as a file below
		}
		catch(IOException e){
			throw new XmlIOException(e);
		}
		
		if(stream==null){
    		try{
    			File file = getFile(xmlreference);
    			if(file!=null){
    				stream = new FileInputStream(file);
    			}
    			else{
        			// A relative reference such as "data/a.xml" is joined to the template base
        			// directory with the platform separator.
        			String relPath = XmlPathUtil.getTemplatePathBaseDir();
        			if(relPath!=null && relPath.length()>0){
	        			relPath  = relPath + File.separatorChar + xmlreference;
	        			file = getFile(relPath);
	        			if(file!=null){
	        				stream = new FileInputStream(file);
	        			}
	        		}
    			}
    		}
    		catch(FileNotFoundException e){
    			// ignore this, this is ok	
    		}
		}
		return stream;
	}
	
	/**
	 * Same lookup order as getXMLInputSource but sets no system ID, so relative references inside
	 * the document have no base; an unresolved reference becomes literal content and the parser
	 * then reports it as malformed.
	 */
	public static InputSource getInputSource(String xmlreference) {
		// xmlreference must be non-null, since length() is called on it; text over 2000 characters
		// is taken as data without any URL or file lookup.
		if(startsWithXMLCharacter(xmlreference)|| xmlreference.length()>2000){
			//this is data for sure
			return new InputSource(new StringReader(xmlreference));
		}
		InputStream stream = getXMLInputStream(xmlreference);
		InputSource input =null;

		if(stream!=null){
			input = new InputSource(stream);
		}
		else{
			input = new InputSource(new StringReader(xmlreference));
		}
		
		return input;
	}
	
	/**
	 * Unlike getInputSource, this records the URL or file URL as the system ID, so relative DTD or
	 * entity references resolve against the document's location. I/O failures on a real URL become
	 * XmlIOException, while unresolved references fall back to literal text.
	 */
	public static InputSource getXMLInputSource(String xmlreference) {
		if(startsWithXMLCharacter(xmlreference)|| xmlreference.length()>2000){
			//this is data for sure
			return new InputSource(new StringReader(xmlreference));
		}
		InputSource source = null;

		try{
			URL url = new URL(xmlreference);
			URLConnection connection = url.openConnection();
			InputStream stream =  connection.getInputStream();
			
			source = new InputSource(stream);
			source.setSystemId(url.toString());
			return source;
		}
		catch (MalformedURLException e){
			
			try{
				File file = getFile(xmlreference);
				if(file!=null){
					source = new InputSource(new FileInputStream(file));
					source.setSystemId(file.toURL().toString());
				}
				else{
					String relPath = XmlPathUtil.getTemplatePathBaseDir();
        			if(relPath!=null && relPath.length()>0){
        			    relPath = relPath+ File.separatorChar + xmlreference;
        			    file = getFile(relPath);
	        			if(file!=null){
	        			    source = new InputSource(new FileInputStream(file));
	        			    source.setSystemId(file.toURL().toString());
	        			}
	        		}
				}

			}
			catch(FileNotFoundException | MalformedURLException ex){
				// ignore this, this is ok
			}
			
			// For example, "missing.xml" that matches no URL or file is parsed as the text
			// "missing.xml" and fails as not well-formed.
			if(source==null)
				source = new InputSource(new StringReader(xmlreference));

			return source;
		}
		catch(IOException e){
			throw new XmlIOException(e);
		}
	}

    /**
     * StreamSource counterpart used for XSLT 2 stylesheets, with the same inline-data test and
     * lookup order but no system ID.
     */
    public static StreamSource getStreamSource(String xmlreference) {
        if (startsWithXMLCharacter(xmlreference) || xmlreference.length() > 2000) {
            // this is data for sure
            return new StreamSource(new StringReader(xmlreference));
        }
        InputStream stream = getXMLInputStream(xmlreference);
        if (stream != null) {
            return new StreamSource(stream);
        }
        else { 
            return new StreamSource(new StringReader(xmlreference));
        }
    }

    /**
     * Under a Java SecurityManager the file check runs inside doPrivileged, so this class's own
     * permissions are checked rather than those of every caller on the stack.
     */
    private static File getFile(String path) {
        if(System.getSecurityManager()==null){
            return _getFile(path);
        }
        else{
            
            return AccessController.doPrivileged(new PrivilegedAction<File>() {
                
                @Override
                public File run() {
                    return _getFile(path);
                }
            });
        }
    }

    /**
     * Returns the file only if it is an existing regular file; directories, missing paths and any
     * Throwable such as a SecurityException give null.
     */
    private static File _getFile(String path) {
        try {
            File file = new File(path);
            if (!file.isFile()) {
                return null;
            }
            return file;
        }
        catch (Throwable e) {
            return null;
        }
    }

    // true if the first character after leading whitespace and byte order marks is '<'
    private static boolean startsWithXMLCharacter(String xmlContent){
		// For example, "\n  <a/>" returns true and "  a.xml" returns false; null, empty or
		// all-whitespace text returns false.
		if(xmlContent!=null && !xmlContent.isEmpty()){
			for(int i=0; i<xmlContent.length(); i++){
				char c = xmlContent.charAt(i);
				switch(c){
					case 65534:// byte order mark
					case 65279:// byte order mark
					case ' ':
					case '\t':
					case '\n':
					case '\r':
						continue;
					case '<':
						return true;
					default:
						return false;
				}
			}
		}
		return false;
	}

	public static XmlNodeList parse(String xmlStr, boolean caseSensitive, String Schema){
		return XmlValidator.parse(xmlStr, caseSensitive, Schema);
	}

    public static XmlNodeList parse(String xmlStr, boolean caseSensitive, String Schema, Map xmlParserOptions) {
        return XmlValidator.parse(xmlStr, caseSensitive, Schema, xmlParserOptions);
    }

	/**
	 * The XML argument is read directly as text, unlike the stylesheet, which may also be a URL or
	 * file path.
	 */
	public static String transform(String xmlStr, String xslStr, Map parameters, boolean useXSLT2){
		 
	     StringReader xmlReader = new StringReader(xmlStr);
		 Source xmlSource = new StreamSource(xmlReader);
		 
		 return transform(xmlSource, xslStr, parameters, useXSLT2);
	}
	
	public static String transform(Node xmlNode, String xslStr, Map parameters, boolean useXSLT2){
		 
	     
		 DOMSource xmlSource = new DOMSource(xmlNode);
		 
		 return transform(xmlSource, xslStr, parameters, useXSLT2);
	}
	
	/**
	 * The parameters map also carries the ALLOWEXTERNALENTITIES option, read here for stylesheet
	 * resolution; the work runs under doPrivileged with this class's permissions.
	 */
	private static String transform(Source xmlSource, String xslStr, Map parameters, boolean useXSLT2){
		final boolean allowStylesheetEntities = getAllowXXE(parameters);
	        return (String)AccessController.doPrivileged(new PrivilegedAction() {

	                public Object run(){
	                       return doTransform(xmlSource, xslStr, parameters, useXSLT2, allowStylesheetEntities);
	                }
	        });		 
	}
	
	/**
	 * Exceptions thrown by doXSLT1Transform are also caught below, so they reach the caller
	 * rewrapped as XmlProcessException.
	 */
	private static String doTransform(Source xmlSource, String xslStr, Map params, boolean useXSLT2, boolean allowStylesheetEntities){
        StringWriter resultWriter = new StringWriter();
        
        try {
            
            if (useXSLT2 && !overrideUseXSLT2) {
                
                XsltCompiler comp = getProcessor().newXsltCompiler();
				String basePath = null;
				// When xslStr names an existing file, its parent directory becomes the base for
				// include and import hrefs that arrive without a base URI.
				File xslSource = new File(xslStr);
				if (xslSource.isFile()){
					basePath = xslSource.getAbsoluteFile().getParentFile().getAbsolutePath();
				}
				
				// One resolver, wrapped by XMLUtils with the entity flag, serves both stylesheet
				// compilation and runtime lookups during the transform.
				URIResolver uriResolver = XMLUtils.secureStylesheetResolver(new XMLURIResolver(basePath), allowStylesheetEntities);
				
				comp.setURIResolver(uriResolver);
                XsltExecutable expr = comp.compile(XMLUtils.toSecureStylesheetSource(getStreamSource(xslStr), allowStylesheetEntities));
                Serializer serializer = getProcessor().newSerializer(resultWriter);
                XsltTransformer transformer = expr.load();
                XdmNode convertedSource = null;
                net.sf.saxon.s9api.DocumentBuilder builder = getProcessor().newDocumentBuilder();
                // The input is converted into a Saxon tree so that it can serve as the initial
                // context node.
                convertedSource = builder.build(xmlSource);
                transformer.setInitialContextNode(convertedSource);

                transformer.setDestination(serializer);
                
				transformer.setURIResolver(uriResolver);
                // RECOVER_SILENTLY makes Saxon recover from recoverable dynamic errors without
                // reporting them.
                transformer.getUnderlyingController().setRecoveryPolicy(Configuration.RECOVER_SILENTLY);
                if (params != null) {
                    ParamUtil.setXsltParams(transformer, params);
                }
                transformer.transform();
            } else {
                return doXSLT1Transform(resultWriter,xmlSource,xslStr,params, allowStylesheetEntities);
            }

        } catch (Exception e) {
            throw new XmlProcessException("Transforming", e.getLocalizedMessage());
        }

        return resultWriter.toString();
	}
	
	/**
	 * Reads the stylesheet as a URL or file stream when one resolves and otherwise as inline text;
	 * the include resolver gets that same stream or reader. Factory creation failures become
	 * XmlConfigurationException, configuration errors XmlConfigurationException, and transform
	 * errors XmlProcessException.
	 */
	private static String doXSLT1Transform(StringWriter resultWriter, Source xmlSource, String xslStr, Map params, boolean allowStylesheetEntities){
		TransformerFactory tFactory;
	  
		try {
			tFactory = XMLUtils.getSecureTransformerFactory();
		} catch (Exception e) {
			throw new XmlConfigurationException("TransformerFactory", e.getMessage());
		}
	    
	    try {
	    	Source xslSource = null;
	    	URIResolver includeResolver;
			InputStream stream = getXMLInputStream(xslStr);
	    	if(stream!=null){
	    		xslSource = new StreamSource(stream);
				includeResolver = new XmlTransformResolver(stream, xslStr);
	    	}
	    	else{
	    		Reader reader = new StringReader(xslStr);
	    		xslSource = new StreamSource(reader);
				includeResolver = new XmlTransformResolver(reader, xslStr);
	    	}
	    	
	    	//resolving includes
			tFactory.setURIResolver(XMLUtils.secureStylesheetResolver(includeResolver, allowStylesheetEntities));
			xslSource = XMLUtils.toSecureStylesheetSource(xslSource, allowStylesheetEntities);
	    	
	    	Transformer transformer = tFactory.newTransformer(xslSource);

			if (params != null) {
				// Every key, including ALLOWEXTERNALENTITIES if present, is passed to the
				// stylesheet as a parameter named by its toString value.
				Iterator itr = params.keySet().iterator();
				while (itr.hasNext()) {
					String key = itr.next().toString();
					transformer.setParameter(key, params.get(key));
				}
			}

			Result result = new StreamResult(resultWriter);
			transformer.transform(xmlSource, result);

		} catch (TransformerFactoryConfigurationError e) {
			throw new XmlFactoryConfigurationException("Transformer");
		} catch (TransformerConfigurationException e) {
			throw new XmlConfigurationException("Transformer", e.getMessage()); 
		} catch (TransformerException e) {
			throw new XmlProcessException("Transforming", e.getMessage());
		} catch (IllegalArgumentException e) {
			throw e;
		}

		return resultWriter.toString();

	}
	
	/**
	 * Double-checked locking creates the processor at most once; the same instance then serves
	 * every XSLT 2 transform and XPath search.
	 */
	private static  Processor getProcessor(){
		if(processor==null) {
			synchronized (XmlProcessor.class) {
				if(processor==null){
					processor = XMLUtils.getSecureProcessor();
				}
			}
		}
		return processor;
	}

	
	/**
	 * doSearch also builds this with a caught exception's message, so xpath does not always hold
	 * an expression.
	 */
	public static class XmlSearchException extends ExpressionException{
        public String xpath;
        public XmlSearchException(String xpath){super(); this.xpath = xpath;}

	}
	
	/**
	 * Maps the XPath result: a null value gives "", an empty sequence gives an empty Array, and
	 * several items give an Array of XmlNodeList for DOM-backed nodes only, skipping atomic
	 * values. A single atomic value becomes Boolean, Double or String, and a single node becomes a
	 * one-element Array. For example, "count(//a)" on three a elements yields 3.0, and "//a"
	 * matching two elements yields an Array of two.
	 */
	public static Object search(XmlNodeList xmlList, String xPath, Map params){
	
		Object result = null;
		XdmValue xpathReturnObj = doSearch(xmlList, xPath,params);
		if(xpathReturnObj == null){
			return "";
		}

        if (xpathReturnObj instanceof XdmEmptySequence) {
            result = new Array();
		} else {
			
			if (xpathReturnObj.size() > 1) {
				XdmSequenceIterator itr = xpathReturnObj.iterator();
				Array nodeArray = new Array();
				XmlNodeList nodeList = null;
				while (itr.hasNext()) {
					XdmItem item = itr.next();
					if (item instanceof XdmNode) {
						Node node = getNode((XdmNode) item);
						if (node != null) {
							nodeList = new XmlNodeList(getNode((XdmNode) item), xmlList.isCaseSensitive);
							nodeArray.add(nodeList);
						}
					}
				}

				result = nodeArray;
			} else {
				XdmItem item = xpathReturnObj.itemAt(0);
				// Atomic values that are not boolean, numeric or string, such as dates, leave
				// result null.
				if (item.isAtomicValue()) {
					if (item.getUnderlyingValue() instanceof BooleanValue) {
						result = ((BooleanValue) item.getUnderlyingValue()).getBooleanValue();
					}
					else {
						if (item.getUnderlyingValue() instanceof NumericValue) {
							// Numbers pass through their string form, so xs:integer 3 becomes "3"
							// and then 3.0.
							result = new Double(((NumericValue) item.getUnderlyingValue()).getStringValue());
						} else {
							if (item.getUnderlyingValue() instanceof StringValue) {
								result = item.getUnderlyingValue().getStringValue();
							}
						}
					}
				} else {
					if (item instanceof XdmNode) {
						Array nodeArray = new Array();
						XmlNodeList nList = new XmlNodeList(getNode((XdmNode) item), xmlList.isCaseSensitive);
						nodeArray.add(nList);
						result = nodeArray;
					} else {
						throw new XmlSearchException(xPath);
					}
				}
			}
		}
		return result;
	}
	
	
	/*
	 * In case of failure it throws exception
	 */
	private static XdmValue doSearch(XmlNodeList xmlList, String xPath, Map params)throws XmlSearchException{
		 

	    try {
	
	    	// Only a one-node list is searchable, since evaluation needs a single context node.
	    	if(xmlList.size()!=1){
	    		throw new XmlSearchException(xPath); // As Xpath is not designed to handle search on multiple node
	    	}
	
	    	XPathCompiler xpath = getProcessor().newXPathCompiler();
	    	
	    	if(params !=  null){
	    		ParamUtil.declareVariables(xpath, params);
			}
	    	// The expression is evaluated with this node as context, so relative paths start from
	    	// it.
	    	final Node rootNode = xmlList.getNode(0);
		    StaticContext staticContext  = xpath.getUnderlyingStaticContext(); 	
	    	if(staticContext instanceof XPathStaticContext){
	    		// resolve namespace prefixes against the root node
	    		((XPathStaticContext)staticContext).setNamespaceResolver(new NamespaceResolver() {
		    		
					public Iterator<String> iteratePrefixes() {
						ArrayList<String> prefixes = new ArrayList<String>();
						String prefix = null;
						prefixes.add((prefix = rootNode.getPrefix()) == null ? "" : prefix);
						return prefixes.iterator();
					}
					
					public String getURIForPrefix(String prefix, boolean useDefault) {
						return rootNode.lookupNamespaceURI(prefix);
					}
				});
	    	}
	    	
	    	XPathExecutable executableXpath = xpath.compile(xPath);
	    	
	    	DOMSource domSource = new DOMSource(rootNode);

	    	net.sf.saxon.s9api.DocumentBuilder dBuilder = getProcessor().newDocumentBuilder();
	    	// Wrapping keeps the DOM as the backing tree, which lets getNode return the original
	    	// DOM nodes from results.
	    	XdmNode wrappedNode = dBuilder.wrap(domSource);
	    	
	    	XPathSelector selector = executableXpath.load();
			if(params!=null){
				ParamUtil.setXpathParams(selector, params);
			}
	    	selector.setContextItem(wrappedNode);
			XdmValue value;
			// Locks on the owning Document, so concurrent searches over the same DOM evaluate one
			// at a time.
			synchronized (getDocument(rootNode)) {
				value = selector.evaluate();
			}

	    	return value;
	    } catch (Exception e) {
	    	// Every failure, including the size check above, is rewrapped, so callers only ever
	    	// see XmlSearchException holding the caught message.
	    	throw new XmlSearchException(e.getMessage());
	    }
	}
	
	/**
	 * A Document has no owner document, so the node itself is returned and becomes the lock.
	 */
	private static Node getDocument(Node node) {
		Node doc = node.getOwnerDocument();
		if (doc != null) {
			return doc;
		}
		return node;
	}	
	
	/*
	 * Returns the underlying DOM node, or null if the item is not backed by DOM
	 */
	private static Node getNode(XdmNode xdmNode){
		// Returns the DOM node only when the Saxon node wraps one; other nodes yield null.
		if(xdmNode.getExternalNode() instanceof Node){
			return (Node)xdmNode.getExternalNode();
		}
		return null;
	}
        
        /**
         * Resolver for the XSLT 2 path. It tries href against the base URI when one is given,
         * otherwise against the stylesheet directory, then href on its own, and finally treats
         * href as inline stylesheet text.
         */
        public static class XMLURIResolver implements URIResolver{
			
			private String basePath;
			
			public XMLURIResolver(String basePath){
				this.basePath = basePath;
			}
			
            @Override
            public Source resolve(final String href, final String base) throws TransformerException {

                    InputStream stream = null;

                    if (base != null && !base.trim().equals("")) {
                        // For example, base "file:/x/main.xsl" and href "inc.xsl" resolve to
                        // "file:/x/inc.xsl"; a malformed base makes URI.create throw
                        // IllegalArgumentException.
                        stream = XmlProcessor.getXMLInputStream(URI.create(base).resolve(href).toString());
                    }else if(basePath != null){
                        stream = XmlProcessor.getXMLInputStream(basePath + File.separator + href);
                        }
                    // Also reached when the base-relative or directory-relative lookup found
                    // nothing.
                    if(stream == null){
                        stream = XmlProcessor.getXMLInputStream(href);
						if (stream == null){
							return new StreamSource(new StringReader(href));
						}
                    }

                        return new StreamSource(stream);
            }
        }
}
