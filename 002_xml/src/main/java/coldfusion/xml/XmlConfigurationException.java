/*
 * An unchecked error whose message names what could not be configured and why.
 */
package coldfusion.xml;

import coldfusion.runtime.ExpressionException;

public class XmlConfigurationException extends ExpressionException {
	public XmlConfigurationException(String what, String message) {
		super("The XML " + what + " could not be configured: " + message);
	}
}
