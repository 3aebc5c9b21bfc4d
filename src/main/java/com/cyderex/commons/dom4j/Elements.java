package com.cyderex.commons.dom4j;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Element lookups that return typed lists.
 */
public final class Elements {

	private Elements() {
	}

	/**
	 * The elements among the nodes the XPath expression selects from the given node.
	 */
	public static List<Element> selectElements(Node node, String xpath) {
		List<Element> elements = new ArrayList<Element>();
		for (Node selected : node.selectNodes(xpath)) {
			// XPath may also select attributes, text or namespaces. Those are dropped, so the list
			// can be shorter than the selection.
			if (selected instanceof Element) {
				elements.add((Element) selected);
			}
		}
		return elements;
	}

	/**
	 * Only direct children with that name, not deeper descendants.
	 */
	public static List<Element> selectChildElements(Element element, String name) {
		return elements(element, name);
	}

	public static List<Element> elements(Element element) {
		return element.elements();
	}

	public static List<Element> elements(Element element, String name) {
		return element.elements(name);
	}
}
