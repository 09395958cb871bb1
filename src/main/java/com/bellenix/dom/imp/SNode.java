package com.bellenix.dom.imp;

import com.bellenix.dom.events.EventGroup;
import com.bellenix.dom.imp.events.EventListenerList;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;
import org.w3c.dom.events.EventListener;

/**
 * Root of every node. A node is either shared (immutable, registered once per content in a
 * Registry and reachable from any number of documents) or a per-document wrapper that extends
 * the shared class and overrides getSNode, getTree, setTree, pollute and unshare.
 * The shared node of a wrapper is built on demand by getSNode and dropped by pollute.
 */
abstract class SNode implements com.bellenix.dom.Node, com.bellenix.dom.SNode {

//--------------------------------------------------------------------------------
//	SHARING
//--------------------------------------------------------------------------------

    /**
     * The shared, immutable form of this node; a shared node is its own.
     */
    SNode getSNode() {
	return this;
    }

    /**
     * Find the registered node equal to this one, registering a copy if there is none. Subclasses
     * mix their content into hashcode and call this last.
     */
    protected SNode getSNode(int hashcode, Registry registry) {
	return (SNode)registry.lookup(hashcode * 31 + getNodeType(), (Registry.Candidate)this);
    }

    /**
     * A per-document node for this node within tree: a shared node is cloned into one, a wrapper
     * is already one and returns itself.
     */
    SNode unshare(STree tree) {
	return cloneNode(tree.getFactoryDocument(), true);
    }

    /**
     * A new wrapper owned by doc over the shared form of this node.
     */
    SNode cloneNode(org.w3c.dom.Document doc, boolean deep) {
	throw notSupported();
    }

    /**
     * The document that creates nodes for this one's children.
     */
    org.w3c.dom.Document getFactoryDocument() {
	return getOwnerDocument();
    }

    /**
     * The tree this node is a child in; with orphans, only a tree that is its DOM parent (so null
     * for attributes, entities and notations). Shared nodes have none.
     */
    STree getTree(boolean orphans) {
	return null;
    }

    void setTree(STree tree) {
    }

    /**
     * Drop the cached shared form after a change, here and in every tree above.
     */
    void pollute() {
    }

//--------------------------------------------------------------------------------
//	TREE OPERATIONS; ONLY AN STree HAS CHILDREN
//--------------------------------------------------------------------------------

    void insertBefore(SNode newChild, SNode refChild, boolean orphans) throws org.w3c.dom.DOMException {
	throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "This node cannot have children");
    }

    void replaceChild(SNode newChild, SNode oldChild, boolean orphans) throws org.w3c.dom.DOMException {
	throw new DOMException(DOMException.NOT_FOUND_ERR, "This node has no children");
    }

    void removeChild(SNode oldChild, boolean orphans) throws org.w3c.dom.DOMException {
	throw new DOMException(DOMException.NOT_FOUND_ERR, "This node has no children");
    }

    STree getParentNode(boolean orphans) {
	return getTree(orphans);
    }

    SNode getNextSibling(boolean orphans) {
	return getSibling(getTree(orphans), 1);
    }

    private SNode getSibling(STree tree, int step) {
	if (tree == null)
	    return null;
	int i = tree.indexOf(this) + step;
	return (i >= 0 && i < tree.getChildCount()) ? tree.getNodeAt(i) : null;
    }

//--------------------------------------------------------------------------------
//	org.w3c.dom.Node METHODS
//--------------------------------------------------------------------------------

    public abstract String getNodeName();

    public abstract short getNodeType();

    public String getNodeValue() {
	return null;
    }

    // A node whose value is null ignores a new value.
    public void setNodeValue(String nodeValue) {
    }

    public Node getParentNode() {
	return getTree(true);
    }

    public NodeList getChildNodes() {
	return new NodeList() {
	    public Node item(int index) {
		return null;
	    }
	    public int getLength() {
		return 0;
	    }
	};
    }

    public Node getFirstChild() {
	return null;
    }

    public Node getLastChild() {
	return null;
    }

    public Node getPreviousSibling() {
	return getSibling(getTree(true), -1);
    }

    public Node getNextSibling() {
	return getSibling(getTree(true), 1);
    }

    public NamedNodeMap getAttributes() {
	return null;
    }

    public org.w3c.dom.Document getOwnerDocument() {
	return null;
    }

    public Node insertBefore(Node newChild, Node refChild) throws org.w3c.dom.DOMException {
	insertBefore((SNode)newChild, (SNode)refChild, false);
	return newChild;
    }

    public Node replaceChild(Node newChild, Node oldChild) throws org.w3c.dom.DOMException {
	replaceChild((SNode)newChild, (SNode)oldChild, false);
	return oldChild;
    }

    public Node removeChild(Node oldChild) throws org.w3c.dom.DOMException {
	removeChild((SNode)oldChild, false);
	return oldChild;
    }

    public Node appendChild(Node newChild) throws org.w3c.dom.DOMException {
	insertBefore((SNode)newChild, null, false);
	return newChild;
    }

    public boolean hasChildNodes() {
	return false;
    }

    public Node cloneNode(boolean deep) {
	return cloneNode(getFactoryDocument(), deep);
    }

    public boolean isSupported(String feature, String version) {
	return DOMImplementation.Implementation.hasFeature(feature, version);
    }

    // Nodes are created with DOM Level 1 methods, so they have no namespace, prefix or local name.
    public String getNamespaceURI() {
	return null;
    }

    public String getPrefix() {
	return null;
    }

    public void setPrefix(String prefix) {
    }

    public String getLocalName() {
	return null;
    }

    public boolean hasAttributes() {
	NamedNodeMap attributes = getAttributes();
	return attributes != null && attributes.getLength() > 0;
    }

    public boolean isSameNode(Node other) {
	return this == other;
    }

    /**
     * Equal nodes share one registered form.
     */
    public boolean isEqualNode(Node other) {
	return other instanceof SNode && getSNode() == ((SNode)other).getSNode();
    }

    // The Level 3 operations below have no meaning here.
    public void normalize() {
	throw notSupported();
    }

    public String getBaseURI() {
	throw notSupported();
    }

    public short compareDocumentPosition(Node other) {
	throw notSupported();
    }

    public String getTextContent() {
	throw notSupported();
    }

    public void setTextContent(String textContent) {
	throw notSupported();
    }

    public String lookupPrefix(String namespaceURI) {
	throw notSupported();
    }

    public boolean isDefaultNamespace(String namespaceURI) {
	throw notSupported();
    }

    public String lookupNamespaceURI(String prefix) {
	throw notSupported();
    }

    public Object getFeature(String feature, String version) {
	throw notSupported();
    }

    public Object setUserData(String key, Object data, UserDataHandler handler) {
	throw notSupported();
    }

    public Object getUserData(String key) {
	throw notSupported();
    }

    static DOMException notSupported() {
	return new DOMException(DOMException.NOT_SUPPORTED_ERR, "Not supported");
    }

//--------------------------------------------------------------------------------
//	com.bellenix.dom.Node METHODS
//--------------------------------------------------------------------------------

    public int compareOrder(Node other) {
	ArrayList path = getPath(this);
	ArrayList otherPath = getPath(other);
	int i = 0;
	while (i < path.size() && i < otherPath.size() && path.get(i) == otherPath.get(i))
	    ++i;
	// No common root, or the same node.
	if (i == 0 || (i == path.size() && i == otherPath.size()))
	    return 0;
	// An ancestor comes before its descendants.
	if (i == path.size())
	    return -1;
	if (i == otherPath.size())
	    return 1;
	STree parent = (STree)path.get(i - 1);
	return parent.indexOf((SNode)path.get(i)) - parent.indexOf((SNode)otherPath.get(i));
    }

    // The nodes from the top of the tree down to node.
    private static ArrayList getPath(Node node) {
	ArrayList path = new ArrayList();
	for (; node != null; node = node.getParentNode())
	    path.add(0, node);
	return path;
    }

//--------------------------------------------------------------------------------
//	EVENT TARGET
//--------------------------------------------------------------------------------

    // A shared node takes no listeners; wrappers override both.
    public void addEventListener(String type, EventListener listener, boolean useCapture, EventGroup group) {
	throw notSupported();
    }

    public void removeEventListener(String type, EventListener listener, boolean useCapture, EventGroup group) {
	throw notSupported();
    }

    public void addEventListener(String type, EventListener listener, boolean useCapture) {
	addEventListener(type, listener, useCapture, null);
    }

    public void removeEventListener(String type, EventListener listener, boolean useCapture) {
	removeEventListener(type, listener, useCapture, null);
    }

    /**
     * The listeners registered on this node for an event type, or null.
     */
    protected EventListenerList getEventListenerList(String type) {
	return null;
    }

    /**
     * Dispatch evt (a com.bellenix.dom.imp.events.Event) to this node: capturing listeners of the
     * ancestors from the top down, the non-capturing listeners of this node, and then, if the
     * event bubbles, those of the ancestors from the bottom up. A listener that stops propagation
     * lets the others on the same node run.
     *
     * @return false if a listener prevented the default action.
     */
    public boolean dispatchEvent(org.w3c.dom.events.Event evt) {
	com.bellenix.dom.imp.events.Event event = (com.bellenix.dom.imp.events.Event)evt;
	event.setTarget(this);
	ArrayList path = getPath(getParentNode());
	event.setEventPhase(org.w3c.dom.events.Event.CAPTURING_PHASE);
	for (int i = 0; i < path.size() && !event.getStopPropagation(); ++i)
	    fire((SNode)path.get(i), event, true);
	if (!event.getStopPropagation()) {
	    event.setEventPhase(org.w3c.dom.events.Event.AT_TARGET);
	    fire(this, event, false);
	}
	if (event.getBubbles()) {
	    event.setEventPhase(org.w3c.dom.events.Event.BUBBLING_PHASE);
	    for (int i = path.size() - 1; i >= 0 && !event.getStopPropagation(); --i)
		fire((SNode)path.get(i), event, false);
	}
	event.setCurrentNode(null);
	return !event.getPreventDefault();
    }

    private static void fire(SNode node, com.bellenix.dom.imp.events.Event event, boolean capture) {
	EventListenerList list = node.getEventListenerList(event.getType());
	if (list == null)
	    return;
	event.setCurrentNode(node);
	// A copy, so that listeners may add or remove listeners.
	EventListenerList.Entry[] entries = list.getEntries();
	for (int i = 0; i < entries.length; ++i)
	    if (entries[i].useCapture == capture)
		entries[i].listener.handleEvent(event);
    }
}
