/*
 * Gives callers a namespace-aware Xerces builder configured directly from attribute and feature
 * tables plus a secure-processing flag, without setting each one on a factory first.
 */
package org.apache.xerces.jaxp;

import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;

import org.xml.sax.SAXException;

/** Reaches the package-private DocumentBuilderImpl constructor that takes attributes and features. */
public class DocBuilderHelper {
	public static DocumentBuilder getDocumentBuilder(Hashtable attributes, Hashtable features, boolean secureProcessing) throws SAXException {
		DocumentBuilderFactoryImpl factory = new DocumentBuilderFactoryImpl();
		factory.setNamespaceAware(true);
		return new DocumentBuilderImpl(factory, attributes, features, secureProcessing);
	}
}
