package com.bellenix.dom.imp.traversal;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * The state of a NodeIterator: a reference node and whether the iterator stands before or after
 * it. The nodes are the subtree of the root in document order; a rejected node is left out, but
 * not its children.
 */
class NodeIteratorHelper extends Traversal {

    private Node myReference;
    private boolean myBeforeReference = true;

    NodeIteratorHelper(Node root, int whatToShow, NodeFilter filter, boolean expandEntityReferences) {
	this.rootNode = root;
	this.whatToShow = whatToShow;
	this.filter = filter;
	this.expandEntityReferences = expandEntityReferences;
	myReference = root;
    }

    /**
     * Release the nodes; afterwards the iterator returns nothing. Detaching again has no effect.
     */
    void detach() {
	myReference = null;
    }

    boolean getExpandEntityReferences() {
	return expandEntityReferences;
    }

    NodeFilter getFilter() {
	return filter;
    }

    int getWhatToShow() {
	return whatToShow;
    }

    Node nextNode() {
	return move(true);
    }

    Node previousNode() {
	return move(false);
    }

    private Node move(boolean next) {
	Node node = myReference;
	boolean before = myBeforeReference;
	if (node == null)
	    return null;
	do {
	    if (next == before)
		before = !before;
	    else if ((node = next ? following(node) : preceding(node)) == null)
		return null;
	} while (applyFilter(node) != NodeFilter.FILTER_ACCEPT);
	myReference = node;
	myBeforeReference = before;
	return node;
    }

    private Node following(Node node) {
	Node child = firstChild(node);
	if (child != null)
	    return child;
	for (; node != rootNode; node = node.getParentNode())
	    if (node.getNextSibling() != null)
		return node.getNextSibling();
	return null;
    }

    private Node preceding(Node node) {
	if (node == rootNode)
	    return null;
	Node sibling = node.getPreviousSibling();
	if (sibling == null)
	    return node.getParentNode();
	for (Node child; (child = lastChild(sibling)) != null; )
	    sibling = child;
	return sibling;
    }

    void printState() {
	System.out.println("root " + rootNode.getNodeName() + (myBeforeReference ? ", before " : ", after ")
			   + (myReference == null ? "nothing (detached)" : myReference.getNodeName()));
    }
}
