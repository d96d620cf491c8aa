/*
 * Signals that an XML function got an argument of the wrong type, and the message names both the
 * function and the type.
 */
package coldfusion.xml;

import coldfusion.runtime.ExpressionException;

public class XmlUnsupportedArgumentException extends ExpressionException {
	public XmlUnsupportedArgumentException(String function, String expectedType) {
		super("The argument passed to " + function + " is not of type " + expectedType + ".");
	}
}
