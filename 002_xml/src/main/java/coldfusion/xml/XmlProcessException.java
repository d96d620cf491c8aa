/*
 * An unchecked error whose message joins the step that was under way with its cause.
 */
package coldfusion.xml;

import coldfusion.runtime.ExpressionException;

public class XmlProcessException extends ExpressionException {
	public XmlProcessException(String step, String message) {
		super("An error occurred while " + step + " the XML: " + message);
	}
}
