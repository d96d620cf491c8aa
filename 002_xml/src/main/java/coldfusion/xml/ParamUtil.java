/*
 * Binds a Map of parameters by name into Saxon XPath and XSLT 2, with each key's toString used as
 * the QName. For XPath, declareVariables must run on the compiler before the expression is
 * compiled, and setXpathParams on each selector before it is evaluated.
 */
package coldfusion.xml;

import java.util.Map;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XsltTransformer;

/** Passes a Map of parameters to XPath and XSLT 2: each key a QName, each value an atomic value. */
public class ParamUtil {
	public static void declareVariables(XPathCompiler compiler, Map params) {
		for (Object key : params.keySet()) {
			compiler.declareVariable(new QName(key.toString()));
		}
	}

	public static void setXpathParams(XPathSelector selector, Map params) throws SaxonApiException {
		for (Object key : params.keySet()) {
			selector.setVariable(new QName(key.toString()), toAtomicValue(params.get(key)));
		}
	}

	public static void setXsltParams(XsltTransformer transformer, Map params) {
		for (Object key : params.keySet()) {
			transformer.setParameter(new QName(key.toString()), toAtomicValue(params.get(key)));
		}
	}

	/**
	 * A Boolean stays xs:boolean and any Number becomes xs:double, so Integer 3 binds as 3.0e0.
	 * Everything else binds as its String.valueOf text, so null binds as the string "null".
	 */
	private static XdmAtomicValue toAtomicValue(Object value) {
		if (value instanceof Boolean) {
			return new XdmAtomicValue((Boolean) value);
		}
		if (value instanceof Number) {
			return new XdmAtomicValue(((Number) value).doubleValue());
		}
		return new XdmAtomicValue(String.valueOf(value));
	}
}
