package com.bellenix.dom.imp;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A node with an ordered list of children. A slot holds either a shared child or, once it has
 * been handed out by getNodeAt or findNode, the child's per-document wrapper; getSNodeAt and
 * findSNode read a slot as it is. Keyed search is a binary search through compareKey, so it
 * assumes the children are in key order.
 */
abstract class STree extends SNode {

    private ArrayList myChildren = new ArrayList();

    STree() {
    }

    /**
     * Copy the children of clone, in their shared form, if deep.
     */
    STree(STree clone, boolean deep) {
	if (deep)
	    for (int i = 0, n = clone.getChildCount(); i < n; ++i)
		myChildren.add(clone.getSNodeAt(i).getSNode());
    }

//--------------------------------------------------------------------------------
//	CHILD ACCESS
//--------------------------------------------------------------------------------

    public int getChildCount() {
	return myChildren.size();
    }

    /**
     * The child at index as it is stored, without unsharing it.
     */
    SNode getSNodeAt(int index) {
	return (SNode)myChildren.get(index);
    }

    /**
     * The per-document child at index; a shared child is replaced by a wrapper.
     */
    SNode getNodeAt(int index) {
	SNode child = (SNode)myChildren.get(index);
	SNode node = child.unshare(this);
	if (node != child) {
	    myChildren.set(index, node);
	    node.setTree(this);
	}
	return node;
    }

    int indexOf(SNode child) {
	for (int i = 0, n = myChildren.size(); i < n; ++i)
	    if (myChildren.get(i) == child)
		return i;
	return -1;
    }

    /**
     * The sign of the order of node against key. A String key is compared with the node name.
     */
    public int compareKey(SNode node, Object key) {
	return node.getNodeName().compareTo((String)key);
    }

    /**
     * Binary search for key.
     *
     * @return The index of a child matching key, or ~index of the place it would go.
     */
    int findIndex(Object key, boolean readOnly, boolean anyway) {
	int low = 0;
	int high = myChildren.size() - 1;
	while (low <= high) {
	    int middle = (low + high) >>> 1;
	    int c = compareKey(getSNodeAt(middle), key);
	    if (c < 0)
		low = middle + 1;
	    else if (c > 0)
		high = middle - 1;
	    else
		return middle;
	}
	return ~low;
    }

    /**
     * The per-document child matching key; if nearest and there is none, the child at the place
     * key would go, or null at the end.
     */
    SNode findNode(Object key, boolean readOnly, boolean nearest) {
	int i = findIndex(key, readOnly, nearest);
	if (i < 0 && nearest)
	    i = ~i;
	return (i >= 0 && i < getChildCount()) ? getNodeAt(i) : null;
    }

    /**
     * As findNode, without unsharing.
     */
    SNode findSNode(Object key, boolean readOnly, boolean nearest) {
	int i = findIndex(key, readOnly, nearest);
	if (i < 0 && nearest)
	    i = ~i;
	return (i >= 0 && i < getChildCount()) ? getSNodeAt(i) : null;
    }

    /**
     * Compare the shared children from next here and othernext in other, in step.
     *
     * @return The index here of the first child that differs or that other lacks (getChildCount()
     * if only other goes on), or -1 if there is no difference.
     */
    int getNextDifference(int next, STree other, int othernext) {
	for (; ; ++next, ++othernext) {
	    if (next >= getChildCount())
		return othernext < other.getChildCount() ? next : -1;
	    if (othernext >= other.getChildCount()
		|| getSNodeAt(next).getSNode() != other.getSNodeAt(othernext).getSNode())
		return next;
	}
    }

//--------------------------------------------------------------------------------
//	CHANGES
//--------------------------------------------------------------------------------

    /**
     * Insert newChild before refChild, or at the end if refChild is null. newChild leaves the
     * tree it was in; a DocumentFragment gives up its children instead.
     */
    void insertBefore(SNode newChild, SNode refChild, boolean orphans) throws org.w3c.dom.DOMException {
	if (newChild instanceof SDocumentFragment) {
	    STree fragment = (STree)newChild;
	    while (fragment.getChildCount() > 0) {
		SNode child = fragment.getNodeAt(0);
		fragment.removeChild(child, orphans);
		insert(child, refChild);
	    }
	}
	else {
	    STree tree = newChild.getTree(false);
	    if (tree != null)
		tree.removeChild(newChild, orphans);
	    insert(newChild, refChild);
	}
    }

    private void insert(SNode newChild, SNode refChild) {
	int i = myChildren.size();
	if (refChild != null) {
	    i = indexOf(refChild);
	    if (i < 0)
		throw new DOMException(DOMException.NOT_FOUND_ERR, "The reference node is not a child of this node");
	}
	SNode child = newChild.unshare(this);
	myChildren.add(i, child);
	child.setTree(this);
	pollute();
    }

    void replaceChild(SNode newChild, SNode oldChild, boolean orphans) throws org.w3c.dom.DOMException {
	insertBefore(newChild, oldChild, orphans);
	removeChild(oldChild, orphans);
    }

    void removeChild(SNode oldChild, boolean orphans) throws org.w3c.dom.DOMException {
	int i = indexOf(oldChild);
	if (i < 0)
	    throw new DOMException(DOMException.NOT_FOUND_ERR, "The node is not a child of this node");
	myChildren.remove(i);
	oldChild.setTree(null);
	pollute();
    }

    void removeAllChildNodes() {
	for (int i = 0, n = myChildren.size(); i < n; ++i)
	    ((SNode)myChildren.get(i)).setTree(null);
	myChildren.clear();
	pollute();
    }

//--------------------------------------------------------------------------------
//	SHARING
//--------------------------------------------------------------------------------

    protected SNode getSNode(int hashcode, Registry registry) {
	for (int i = 0, n = getChildCount(); i < n; ++i)
	    hashcode = hashcode * 31 + System.identityHashCode(getSNodeAt(i).getSNode());
	return super.getSNode(hashcode, registry);
    }

    /**
     * Same shared children; other is a registered node, whose children are all shared.
     */
    boolean isRegisteredAs(STree other) {
	int n = getChildCount();
	if (n != other.getChildCount())
	    return false;
	for (int i = 0; i < n; ++i)
	    if (getSNodeAt(i).getSNode() != other.getSNodeAt(i))
		return false;
	return true;
    }

//--------------------------------------------------------------------------------
//	org.w3c.dom.Node METHODS
//--------------------------------------------------------------------------------

    public NodeList getChildNodes() {
	return new NodeList() {
	    public Node item(int index) {
		return (index >= 0 && index < getChildCount()) ? getNodeAt(index) : null;
	    }
	    public int getLength() {
		return getChildCount();
	    }
	};
    }

    public Node getFirstChild() {
	return getChildCount() > 0 ? getNodeAt(0) : null;
    }

    public Node getLastChild() {
	return getChildCount() > 0 ? getNodeAt(getChildCount() - 1) : null;
    }

    public boolean hasChildNodes() {
	return getChildCount() > 0;
    }
}
