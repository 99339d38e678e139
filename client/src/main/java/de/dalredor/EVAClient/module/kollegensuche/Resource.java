/*
 * Wraps a DOM node named "resource" and reads values from the elements beneath it. The constructor
 * keeps the node's first element child as resourceElement, and the instance accessors search below
 * that element. The static helpers come in layers. The Node overloads check the node type, cast to
 * Element and delegate to the Element overloads. getNamedNodes collects every descendant with a
 * given tag name. getSingularNamedNode picks one match by index. getValueOfNamedNode returns the
 * text of the attribute at position 0 of that match.
 */
package de.dalredor.EVAClient.module.kollegensuche;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base for wrappers around a DOM node named "resource". The accessors below read values from the
 * first child element of that node.
 */
public abstract class Resource {

	/**
	 * Set once by the constructor; getID and getName work on this inner element, never on the
	 * "resource" node itself.
	 */
	protected final Element resourceElement;

	/**
	 * Tag names for lookups; NODE_IDENTIFIER_SYSTEM and NODE_CODING_SYSTEM share the value
	 * "system", so either finds the same elements.
	 */
	public static final String NODE_IDENTIFIER = "identifier";
	public static final String NODE_IDENTIFIER_USE = "use";
	public static final String NODE_IDENTIFIER_SYSTEM = "system";
	public static final String NODE_IDENTIFIER_VALUE = "value";

	public static final String NODE_EXTENSION = "extension";

	public static final String NODE_CODING_SYSTEM = "system";
	public static final String NODE_CODING_CODE = "code";
	public static final String NODE_CODING_DISPLAY = "display";

	/**
	 * The node name must be exactly "resource" (case-sensitive), and the node must have at least
	 * one child. The node's first child element, not the node itself, becomes resourceElement.
	 */
	public Resource(final Node resourceNode) {

		if (!resourceNode.getNodeName().equals("resource")) {
			throw new IllegalArgumentException("You need to initiate a resource with a Node named 'Resource'.");
		} else if (!resourceNode.hasChildNodes()) {
			throw new IllegalArgumentException("The Resource Node You entered doesn't have any children.");
		} else {
			// The name and child checks run first, so a non-element node reaches this branch only
			// if it is named "resource" and has children.
			if (resourceNode.getNodeType() == Node.ELEMENT_NODE) {
				Node firstChild = resourceNode.getFirstChild();
				// Skips text and other non-element children, so for "<resource>" followed by a
				// newline and "<Patient/>", the whitespace text is passed over and Patient is
				// kept.
				while (firstChild != null && firstChild.getNodeType() != Node.ELEMENT_NODE) {
					firstChild = firstChild.getNextSibling();
				}
				if (firstChild == null) {
					throw new IllegalArgumentException("The Resource Node doesn't have any child Element.");
				}
				resourceElement = ((Element) firstChild);
			} else {
				throw new IllegalArgumentException("The Resource Node isn't of the type Element Node.");
			}
		}

	}

	public String getID() {
		// getElementsByTagName searches all descendants, so a nested "id" is found if no direct
		// one exists; with no "id" at all an IllegalArgumentException is thrown.
		return getValueOfNamedNode(resourceElement, "id");
	}

	public String getName() {
		// Returns the inner element's tag, for example "Patient", never "resource".
		return resourceElement.getTagName();
	}

	public static String getValue(final Node node) {
		// The assert runs only with assertions enabled; the value is the attribute at index 0 of
		// the node's attribute map.
		assert node.hasAttributes();
		return node.getAttributes().item(0).getTextContent();
	}

	public static String getDeepValue(final Node node) {
		assert node.hasChildNodes();
		// Exactly one child node is required, and whitespace text nodes count, so an indented
		// child wrapped in line breaks gives three children and throws.
		if (node.getChildNodes().getLength() > 1) {
			throw new IllegalArgumentException("The Node '" + node.getNodeName() + "' has more than one 'Deep Value'");
		} else {
			assert node.getChildNodes().item(0).hasAttributes();
			return node.getChildNodes().item(0).getAttributes().item(0).getTextContent();
		}
	}

	public static NodeList getNamedNodes(final Node node, final String deepValueName) {
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			Element nodeAsElement = ((Element) node);
			return getNamedNodes(nodeAsElement, deepValueName);
		} else {
			throw new IllegalArgumentException("The Node isn't of the type Element Node and because of that doesn't have a named Child Node.");
		}
	}

	public static NodeList getNamedNodes(final Element element, final String deepValueName) {
		// An empty result is reported as an IllegalArgumentException instead of being returned as
		// an empty list.
		if (element.getElementsByTagName(deepValueName).getLength() < 1) {
			String exceptionMessage = String.format("The Element '%s' doesn't have Nodes with the Name '%s'", element.getNodeName(), deepValueName);
			throw new IllegalArgumentException(exceptionMessage);
		} else {
			return element.getElementsByTagName(deepValueName);
		}
	}

	public static Node getSingularNamedNode(final Element element, final String deepValueName, int index) {
		NodeList list = getNamedNodes(element, deepValueName);
		// The index counts matches in document order: with three matches, indexes 0 to 2 are valid
		// and 3 throws IndexOutOfBoundsException.
		if (index >= list.getLength()) {
			String errorMessage = String.format("The Node %s only has %d child(/ren). The index you chose was %d.", element.getNodeName(), list.getLength(), index);
			throw new IndexOutOfBoundsException(errorMessage);
		}
		return list.item(index);
	}

	public static Node getSingularNamedNode(final Node node, final String deepValueName, int index) {
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			Element nodeAsElement = ((Element) node);
			return getSingularNamedNode(nodeAsElement, deepValueName, index);
		} else {
			throw new IllegalArgumentException("The Resource Node isn't of the type Element Node.");
		}
	}

	/**
	 * Index 0 is the first match in document order, which may be nested deeper than a later direct
	 * child.
	 */
	public static Node getSingularNamedNode(final Element element, final String deepValueName) {
		return getSingularNamedNode(element, deepValueName, 0);
	}

	public static Node getSingularNamedNode(final Node node, final String deepValueName) {
		return getSingularNamedNode(node, deepValueName, 0);
	}

	public static String getValueOfNamedNode(final Element element, final String deepValueName, int index) {
		return getValue(getSingularNamedNode(element, deepValueName, index));
	}

	public static String getValueOfNamedNode(final Element element, final String deepValueName) {
		return getValueOfNamedNode(element, deepValueName, 0);
	}

	/**
	 * Same type check as the other Node overloads; a non-element node is rejected before any
	 * lookup.
	 */
	public static String getValueOfNamedNode(final Node node, final String deepValueName, int index) {
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			Element nodeAsElement = ((Element) node);
			return getValueOfNamedNode(nodeAsElement, deepValueName, index);
		} else {
			throw new IllegalArgumentException("The Resource Node isn't of the type Element Node.");
		}
	}

	public static String getValueOfNamedNode(final Node node, final String deepValueName) {
		return getValueOfNamedNode(node, deepValueName, 0);
	}
}
