package com.bellenix.dom.imp;

import com.bellenix.dom.events.EventGroup;
import com.bellenix.dom.imp.events.EventListenerHash;
import com.bellenix.dom.imp.events.EventListenerList;

import java.io.InputStream;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.events.EventListener;

/**
 * Element bound to one owner document. Keyed lookups use the owner's child order for this
 * element's tag. Without a child order they return null or fall back to plain positions.
 */
final class Element extends SElement implements com.bellenix.dom.Element, Registry.Candidate
{
    public static final String CVSVersion = "$Id: Element.java,v 1.2 2000/02/04 17:40:06 devuser Exp $";
    
    // Properties
    private STree myTree;
    private org.w3c.dom.Document myOwner;
    private SNode mySNode;
    private static final Registry Registry = new Registry();
    
    // Constructors
    Element(SElement shared, boolean deep, org.w3c.dom.Document owner) 
    { 
	super(shared, deep); 
	myOwner = owner;
	// A deep copy caches the shared node itself, so getSNode need not build one from the registry.
	if (deep) {
	    mySNode = shared;
	}
    }
    
    Element(String name, org.w3c.dom.Document owner)
    {
	super(name); myOwner = owner; 
    }

    // EventTarget methods start

    public void addEventListener(String type, EventListener listener, 
				 boolean useCapture, EventGroup group)
    {
	// The hash is created on the first add. removeEventListener sets it back to null once empty,
	// so null means no listeners.
	if (listenerHash == null) {
	    listenerHash = new EventListenerHash(this);
	}
	listenerHash.put(type, listener, useCapture, group);
    }
    
    // EventTarget methods end
    
    /**
     * Get the child (matching) node with the given key, in given position
     */
    public org.w3c.dom.Node getChild(String key, int position, boolean exact) {
	NamedArray childOrder = ((Document)getOwnerDocument())
	    .getChildOrder(getNodeName());
	
	if (childOrder != null) {
	    SElement.ChildOrderKey orderKey = 
		new SElement.ChildOrderKey(getOwnerDocument(), childOrder, key);
	    // The bias keeps the search from landing on a match. findIndex then returns an encoded
	    // slot, and ~ turns -(i+1) into i. For example, -4 gives 3, so position 0 picks index 3
	    // and position -1 picks index 2.
	    orderKey.setBias(position >= 0 ? -1 : +1);
	    position = position + ~findIndex(orderKey, true, false);
	    if (position >= 0 && position < getChildCount()) {
		// The bias is reset so that compareTo reports a true key match rather than the one-sided
		// search order.
		orderKey.setBias(0);
		SNode match = getSNodeAt(position);
		// Without exact, the child at the computed index is returned even if its key differs.
		if (!exact || (orderKey.compareTo(match) == 0)) {
		    return getNodeAt(position);
		};
	    };
	};
	return null;
    };
    
    /**
     * Get the child with the given key
     */
    public org.w3c.dom.Node getChild(String key, boolean anyway) {
	NamedArray childOrder = ((Document)getOwnerDocument())
	    .getChildOrder(getNodeName());
	
	if (childOrder != null) {
	    SElement.ChildOrderKey orderKey = 
		new SElement.ChildOrderKey(getOwnerDocument(), childOrder, key);
	    return findNode(orderKey, true, anyway);
	};
	return null;
    };
    
    /**
     * Get the child (matching) node nearest to the given template
     */
    public org.w3c.dom.Node getChild(org.w3c.dom.Node protoChild,
				     int position, boolean exact) {
	NamedArray childOrder = ((Document)getOwnerDocument())
	    .getChildOrder(getNodeName());
	
	if (childOrder != null) {
	    SElement.ChildOrderKey orderKey = new SElement.ChildOrderKey
		(getOwnerDocument(), childOrder, (SNode)protoChild);
	    // This is the same positional search as the string-key overload, but the key is taken from
	    // the template node.
	    orderKey.setBias(position >= 0 ? -1 : +1);
	    position = position + ~findIndex(orderKey, true, false);
	    if (position >= 0 && position < getChildCount()) {
		orderKey.setBias(0);
		SNode match = getSNodeAt(position);
		if (!exact || (orderKey.compareTo(match) == 0)) {
		    return getNodeAt(position);
		};
	    };
	};
	return null;
    };
    
    protected EventListenerList getEventListenerList(String type)
    {
	if (listenerHash == null) {
	    return null;
	} else {
	    return listenerHash.getEventListenerList(type);
	}
    }
    
    /**
     * Get the list of key attributes of this node
     * from the parent node.
     */
    public String[] getKeyAttributes() {
	Node parent = getParentNode();
	if (parent == null || parent.getNodeType() != Node.ELEMENT_NODE) {
	    return null;
	} else {
	    return getKeyAttributes(parent.getNodeName());
	}
    };
    
    /**
     * Get the list of key attributes of this node
     * of the given parent node type
     */
    public String[] getKeyAttributes(String parentTag) {
	Array childOrder = ((Document)getOwnerDocument())
	    .getChildOrder(parentTag);
	if (childOrder != null) {
	    // The entry for this tag is a flat list of type/value pairs, ended by the first null type.
	    // Types ending in "Attribute" have the key attribute name as their value.
	    int i = childOrder.findIndex(getNodeName());
	    if (i >= 0) {
		childOrder = (Array)childOrder.get(i);
		Vector values = new Vector();
		i = 0;
		for (Object type = childOrder.get(i);
		     type != null;
		     type = childOrder.get(i)) {
		    if (((String)type).endsWith("Attribute")) {
			values.addElement(childOrder.get(i+1));
		    };
		    i = i + 2;
		};
		// When no key attributes are found, this returns null, not an empty array.
		if (values.size() > 0) {
		    String[] result = new String[values.size()];
		    for (i=0; i<result.length; i++) {
			result[i] = (String)values.elementAt(i);
		    };
		    return result;
		};
	    };
	};
	return null;
    };
    
    public int getLimit(String nodeName, String attrName, Object key, boolean lower) {
	NamedArray childOrder = ((Document)getOwnerDocument())
	    .getChildOrder(getNodeName());
	if (childOrder != null) {
	    SElement.ChildOrderKey orderKey = new SElement.ChildOrderKey
		(getOwnerDocument(), childOrder, nodeName.intern(), attrName, key, lower);
	    // This is the insertion index for the bound. Without a child order, the bounds cover every
	    // child: 0 for lower and the child count for upper.
	    return ~findIndex(orderKey, true, false);
	} else if (lower) {
	    return 0;
	} else {
	    return getChildCount();
	}
    };
    
    /**
     * Get the document object which owns this element
     */
    public org.w3c.dom.Document getOwnerDocument() { return(myOwner); };
    
    /**
     * Resolve a reference based on this node's child order
     */
    public org.w3c.dom.Node getReference(String ref)
    {
	Node base;
	NamedArray childOrder = ((Document)getOwnerDocument())
	    .getReference(getNodeName(), ref);
	if (childOrder != null) {
	    // The first entry names the ancestor tag whose child order resolves the reference.
	    NamedArray refOrder = (NamedArray)childOrder.get(0);
	    if (refOrder != null) {
		String baseTag = refOrder.getName();
		for (base = this; base != null; 
                     base = base.getParentNode()) {
		    // Names are compared by identity, so tag names here must be interned strings.
		    if (base instanceof Element && base.getNodeName() == baseTag) {
			childOrder = ((Document)getOwnerDocument())
			    .getChildOrder(baseTag);
			if (childOrder != null) {
			    SElement.ChildOrderKey orderKey = new SElement.ChildOrderKey
				(getOwnerDocument(), childOrder, this, refOrder);
			    return ((Element)base).findNode(orderKey, true, false);
			} else {
			    // Only the nearest matching ancestor is tried. If it has no child order, farther
			    // ancestors are not searched.
			    return null;
			}
		    };
		};
	    };
	};
	return null;
    };
    
    /**
     * Returns the parent element (containing this element) which
     * is also the origin of the child order referenced by 'ref'
     */
    public org.w3c.dom.Node getReferenceParent(String ref) {
	Node base;
	NamedArray childOrder = ((Document)getOwnerDocument())
	    .getReference(getNodeName(), ref);
	if (childOrder != null) {
	    NamedArray refOrder = (NamedArray)childOrder.get(0);
	    if (refOrder != null) {
		String baseTag = refOrder.getName();
		for (base = this; base != null; 
                     base = base.getParentNode()) {
		    if (base instanceof Element && base.getNodeName() == baseTag) {
			return base;
		    };
		};
	    };
	};
	return null;
    };
    
    /**
     * Returns the names of the entries of the referenced parent's child
     * order whose key types and literal values fit the reference 'ref'
     */
    public String[] getReferenceTypes(String ref)
    {
	Node base;
	NamedArray childOrder = ((Document)getOwnerDocument())
	    .getReference(getNodeName(), ref);
	if (childOrder != null) {
	    NamedArray refOrder = (NamedArray)childOrder.get(0);
	    if (refOrder != null) {
		String baseTag = refOrder.getName();
		for (base = this; base != null; 
                     base = base.getParentNode()) {
		    if (base instanceof Element && base.getNodeName() == baseTag) {
			childOrder = ((Document)getOwnerDocument())
			    .getChildOrder(baseTag);
			if (childOrder != null) 
			{
			    Vector refTagNames = new Vector();
			    NamedArray candidate;
			    for (int i=0; (candidate = 
					   (NamedArray)childOrder.get(i++)) != null;) 
			    {
				// Type/value pairs are compared in step. Ending together counts as a fit. A pair
				// where neither type ends in "Literal" counts as a fit at once. Literal pairs must
				// agree in type and value to go on; anything else rejects the candidate.
				for (int j = 0; ; j++) {
				    String candidateType = (String)candidate.get(j);
				    String refType = (String)refOrder.get(j);
				    if (candidateType == null || refType == null) {
					if (candidateType == refType) {
					    refTagNames.addElement(candidate.getName());
					};
					break;
				    };
				    if (!candidateType.endsWith("Literal") && 
					!refType.endsWith("Literal")) {
					refTagNames.addElement(candidate.getName());
					break;
				    };
				    if (candidateType.equals(refType)) {
					// This moves j to the value slot, and the loop's j++ then moves it to the next
					// type.
					Object candidateValue = candidate.get(++j);
					Object refValue = refOrder.get(j);
					if (candidateValue.equals(refValue)) {
					    continue;
					};
				    };
				    break;
				};
			    };
			    if (refTagNames.size() > 0) {
				String[] result = new String[refTagNames.size()];
				for (int i=0; i<result.length; i++) {
				    result[i] = (String)refTagNames.elementAt(i);
				};
				return result;
			    };
			};
			// Only the nearest ancestor with the base tag is examined.
			break;
		    };
		};
	    };
	};
	return null;
    };
    
    /**
     * Not supported; always throws.
     */
    public java.io.InputStream getResource() 
    { throw new RuntimeException("Not implemented"); };

    SNode getSNode()
    {
	// The shared node is built once from the registry and cached until pollute clears it.
	if (mySNode == null) {
	    mySNode = getSNode(0, Registry);
	};
	return(mySNode);
    };
    
    /** 
     * Get this node's tree
     */
    STree getTree(boolean orphans) {
	return(myTree);
    };
    
    public boolean hasChildOrder() {
	return(((Document)getOwnerDocument()).getChildOrder(getNodeName()) != null);
    };
    
    void insertBefore(SNode child, SNode referenceNode, boolean orphans)
	throws org.w3c.dom.DOMException
    {
	// Fragments are inserted at the given reference node without sorting.
	if (!(child instanceof DocumentFragment)) {
	    NamedArray childOrder = ((Document)getOwnerDocument())
		.getChildOrder(getNodeName());
	    if (childOrder != null) {
		SElement.ChildOrderKey orderKey = new SElement.ChildOrderKey
		    (getOwnerDocument(), childOrder, child);
		// A null reference counts as -1, giving bias +1. When the child's key equals the reference
		// node's key, the caller's position stands; otherwise the slot is found by key so children
		// stay in child order.
		int comparison = (referenceNode != null ?
			 orderKey.compareTo(referenceNode) : -1);
		if (comparison != 0) {
		    orderKey.setBias(-comparison);
		    referenceNode = findNode(orderKey, true, true);
		};
	    };
	};
	super.insertBefore(child, referenceNode, orphans);
    };
    
    public boolean isKeyAttribute(String name) 
    {
	Node parent = getParentNode();
	if (parent == null || parent.getNodeType() != Node.ELEMENT_NODE) {
	    return false;
	} else {
	    return isKeyAttribute(name, parent.getNodeName());
	}
    };
    
    public boolean isKeyAttribute(String name, String parentTag) {
	Array childOrder = ((Document)getOwnerDocument())
	    .getChildOrder(parentTag);
	if (childOrder != null) {
	    int i = childOrder.findIndex(getNodeName());
	    if (i >= 0) {
		childOrder = (Array)childOrder.get(i);
		i = 0;
		for (Object type = childOrder.get(i); 
		     type != null;
		     type = childOrder.get(i))
		{
		    String typeName = type.toString();
		    if (typeName.endsWith("Attribute")) {
			if (name.equals(childOrder.get(i+1))) return(true);
		    };
		    i = i + 2;
		};
	    };
	};
	return(false);
    };
    
    void pollute() 
    {
	// Marks the tree and drops the cached shared node, so the next getSNode rebuilds it.
	if (myTree != null) {
	    myTree.pollute();
	};
	mySNode = null;
    };
    
    /**
     * Removes the <code>listener</code> as an <code>EventListener</code> of
     * type <code>type</code> from the event target. If the
     * <code>EventListener</code> is not on the <code>EventTarget</code>,
     * then the operation has no effect.
     * @param type Specifies the event type of the <code>EventListener</code>
     *   being removed.
     * @param listener The <code>EventListener</code> interface of the
     *   listener to be removed.
     * @param useCapture Specifies whether the <code>EventListener</code> being
     *   removed was registered as a capturing listener or not. If a listener was
     *   registered twice, once for capture and once for bubbling, each must be
     *   removed separately. Removal of a capturing listener does not affect a
     *   non-capturing version of the same listener, and vice versa.
     */
    public void removeEventListener(String type,
				    EventListener listener,
				    boolean useCapture,
				    EventGroup group)
    {
	if (listenerHash == null) return;
	
	if (listenerHash.contains(type, listener, useCapture, group)) {
	    listenerHash.remove(type, listener, useCapture, group);
	    // An empty hash is dropped so that null again means no listeners.
	    if (listenerHash.size() == 0) listenerHash = null;
	};
    };
    
    void reorderAttribute(String name) {
	// Only a key attribute affects ordering. The next sibling is captured before removal, and
	// reinsertion lets insertBefore re-sort this element by its new key.
	if (isKeyAttribute(name)) {
	    SNode refChild = getNextSibling(true);
	    STree parent = getParentNode(true);
	    parent.removeChild(this, true);
	    parent.insertBefore(this, refChild, true);
	};
    };
    
    /**
     * Not supported; always throws.
     */
    public void setResource(java.io.InputStream input)
    { throw new RuntimeException("Not implemented"); };

    void setTree(STree newTree) 
    { 
	myTree = newTree; 
    };
    
    SNode unshare(STree newTree)
    {
	return(this);
    };
    
    // Events
    
    private EventListenerHash listenerHash = null;
}
