/*
 * Reads named attributes from DOM nodes. A required read throws IllegalArgumentException naming
 * the attribute and node. An optional read falls back to a default. Either kind can pass the text
 * through a Converter.
 */
package com.jd.evlerix.profiler.utils;

import org.w3c.dom.Node;

public class XmlUtils {

	public static String getAttribute(String attr, Node node) {
		Node attrNode = node.getAttributes().getNamedItem(attr);
		if (attrNode == null) {
			throw new IllegalArgumentException("miss required attribute '" + attr + "'. node=" + node.getNodeName());
		}
		return attrNode.getNodeValue();
	}

	public static String getAttributeOrDefault(String attr, Node node, String dft) {
		Node attrNode = node.getAttributes().getNamedItem(attr);
		return attrNode == null ? dft : attrNode.getNodeValue();
	}

	public static <T> T getAttribute(String attr, Node node, Converter<String, T> converter) {
		return converter.convert(getAttribute(attr, node));
	}

	public static <T> T getAttributeOrDefault(String attr, Node node, Converter<String, T> converter, T dft) {
		// A missing attribute returns dft without calling the converter, while a present attribute
		// is always converted, even when it is empty.
		String v = getAttributeOrDefault(attr, node, null);
		if (v == null) {
			return dft;
		}
		return converter.convert(v);
	}

}
