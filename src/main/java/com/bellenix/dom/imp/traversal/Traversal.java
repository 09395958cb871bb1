package com.bellenix.dom.imp.traversal;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * The filtered view of a subtree shared by TreeWalker and NodeIteratorHelper: which nodes are
 * accepted, and the logical siblings and document-order neighbours of a node in that view.
 * The children of an entity reference are hidden unless expandEntityReferences is set.
 */
public abstract class Traversal {

    protected Node rootNode;
    protected int whatToShow;
    protected NodeFilter filter;
    protected boolean expandEntityReferences;

    public Node getRoot() {
	return rootNode;
    }

    /**
     * FILTER_SKIP if whatToShow leaves out the node's type, otherwise the filter's answer
     * (FILTER_ACCEPT without a filter).
     */
    protected short applyFilter(Node node) {
	if ((whatToShow & (1 << (node.getNodeType() - 1))) == 0)
	    return NodeFilter.FILTER_SKIP;
	return filter == null ? NodeFilter.FILTER_ACCEPT : filter.acceptNode(node);
    }

    protected Node firstChild(Node node) {
	return hidesChildren(node) ? null : node.getFirstChild();
    }

    protected Node lastChild(Node node) {
	return hidesChildren(node) ? null : node.getLastChild();
    }

    private boolean hidesChildren(Node node) {
	return !expandEntityReferences && node.getNodeType() == Node.ENTITY_REFERENCE_NODE;
    }

    /**
     * The next accepted sibling of node in the filtered view: its following siblings, the
     * children of skipped ones, and the siblings of skipped parents below the root.
     */
    protected Node nextSibling(Node node) {
	return sibling(node, true);
    }

    protected Node previousSibling(Node node) {
	return sibling(node, false);
    }

    private Node sibling(Node node, boolean next) {
	if (node == rootNode)
	    return null;
	while (true) {
	    Node sibling = next ? node.getNextSibling() : node.getPreviousSibling();
	    while (sibling != null) {
		node = sibling;
		short result = applyFilter(node);
		if (result == NodeFilter.FILTER_ACCEPT)
		    return node;
		sibling = result == NodeFilter.FILTER_SKIP ? (next ? firstChild(node) : lastChild(node)) : null;
		if (sibling == null)
		    sibling = next ? node.getNextSibling() : node.getPreviousSibling();
	    }
	    node = node.getParentNode();
	    if (node == null || node == rootNode || applyFilter(node) == NodeFilter.FILTER_ACCEPT)
		return null;
	}
    }

    /**
     * The next accepted node after node in document order, within root.
     */
    protected Node nextLogicalNode(Node node, Node root) {
	short result = NodeFilter.FILTER_ACCEPT;
	while (true) {
	    Node child;
	    while (result != NodeFilter.FILTER_REJECT && (child = firstChild(node)) != null) {
		node = child;
		result = applyFilter(node);
		if (result == NodeFilter.FILTER_ACCEPT)
		    return node;
	    }
	    Node sibling = null;
	    for (Node ancestor = node; sibling == null; ancestor = ancestor.getParentNode()) {
		if (ancestor == null || ancestor == root)
		    return null;
		sibling = ancestor.getNextSibling();
	    }
	    node = sibling;
	    result = applyFilter(node);
	    if (result == NodeFilter.FILTER_ACCEPT)
		return node;
	}
    }

    /**
     * The previous accepted node before node in document order, within root.
     */
    protected Node previousLogicalNode(Node node, Node root) {
	while (node != root) {
	    Node sibling = node.getPreviousSibling();
	    while (sibling != null) {
		node = sibling;
		short result = applyFilter(node);
		Node child;
		while (result != NodeFilter.FILTER_REJECT && (child = lastChild(node)) != null) {
		    node = child;
		    result = applyFilter(node);
		}
		if (result == NodeFilter.FILTER_ACCEPT)
		    return node;
		sibling = node.getPreviousSibling();
	    }
	    node = node.getParentNode();
	    if (node == null)
		return null;
	    if (applyFilter(node) == NodeFilter.FILTER_ACCEPT)
		return node;
	}
	return null;
    }
}
