/*
 * An unchecked error whose message names the kind of XML factory that could not be obtained.
 */
package coldfusion.xml;

import coldfusion.runtime.ExpressionException;

public class XmlFactoryConfigurationException extends ExpressionException {
	public XmlFactoryConfigurationException(String what) {
		super("The XML " + what + " factory could not be found or created.");
	}
}
