package coldfusion.xml;

import org.w3c.dom.Node;

/** The result of a parse or a search: one DOM node. */
public class XmlNodeList {
	private final Node node;

	public boolean isCaseSensitive;

	public XmlNodeList(Node node, boolean caseSensitive) {
		this.node = node;
		this.isCaseSensitive = caseSensitive;
	}

	public Node getFirstNode() {
		return node;
	}

	public Node getNode(int index) {
		return index == 0 ? node : null;
	}

	public int size() {
		return node == null ? 0 : 1;
	}
}
