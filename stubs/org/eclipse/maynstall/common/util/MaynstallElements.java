/*
 * Stand-in for the outside Maynstall client library (org.eclipse.maynstall.common.util), which no
 * registry serves. Written from the bundle's calls: only the members the bundle uses.
 */
package org.eclipse.maynstall.common.util;

import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Static DOM helpers. An instance is the list of elements that findChildren returns.
 */
public class MaynstallElements extends ArrayList<Element> {
	private static final long serialVersionUID = 1L;

	/**
	 * The direct child elements of parent named tag, in document order; empty, never null, when
	 * parent is null.
	 */
	public static MaynstallElements findChildren(Element parent, String tag) {
		MaynstallElements result = new MaynstallElements();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && tag.equals(n.getNodeName()))
				result.add((Element) n);
		}
		return result;
	}

	/**
	 * The first direct child element of parent named tag, or null.
	 */
	public static Element findFirstChild(Element parent, String tag) {
		MaynstallElements children = findChildren(parent, tag);
		return children.isEmpty() ? null : children.get(0);
	}

	/**
	 * The text of the direct text and CDATA children of e, "" when it has none; null when e is
	 * null.
	 */
	public static String extractText(Element e) {
		if (e == null)
			return null;
		StringBuilder text = new StringBuilder();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Text)
				text.append(n.getNodeValue());
		}
		return text.toString();
	}

	/**
	 * Appends text to e as a text node, which extractText reads back.
	 */
	public static void encodeText(Element e, String text) {
		encodeText(e, text, false);
	}

	/**
	 * Appends text to e, as a CDATA section when cdata is true.
	 */
	public static void encodeText(Element e, String text, boolean cdata) {
		Document doc = e.getOwnerDocument();
		e.appendChild(cdata ? doc.createCDATASection(text) : doc.createTextNode(text));
	}

	/**
	 * Creates an element named tag and appends it to parent, which may be an element or a
	 * document.
	 */
	public static Element createElement(Node parent, String tag) {
		Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		return (Element) parent.appendChild(doc.createElement(tag));
	}

	/**
	 * The element serialised as XML text, without an XML declaration.
	 */
	public static String getElementAsString(Element e) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(e), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
