/*
 * Wraps an IOException as an unchecked error, keeping it as the cause and its message in the text.
 */
package coldfusion.xml;

import coldfusion.runtime.ExpressionException;

import java.io.IOException;

public class XmlIOException extends ExpressionException {
	public XmlIOException(IOException cause) {
		super("An I/O error occurred while reading the XML: " + cause.getMessage());
		initCause(cause);
	}
}
