package com.bellenix.dom.imp;

import com.bellenix.dom.Attr;
import com.bellenix.dom.events.EventGroup;
import com.bellenix.dom.imp.events.EventListenerHash;
import com.bellenix.dom.imp.events.EventListenerList;

import org.w3c.dom.events.EventListener;

/**
 * Attribute wrapper implementation
 * 
 * The attribute wrapper maintains pointers to its owner document and the
 * tree within which it lives.
 */
final class Attribute extends SAttribute
implements Attr, Registry.Candidate {
    
    public static final String CVSVersion =
        "$Id: Attribute.java,v 1.4 2000/02/08 21:46:45 sandland Exp $";
    
    /** Node registry */
    private static final Registry Registry = new Registry();
    
    /** Tree within which this wrapper lives */
    private STree myTree;
    
    /** Owner document */
    private org.w3c.dom.Document myOwner;
    
    /** Current node instance */
    private SNode mySNode; 
    
    /** Event Target specific attributes */
    private EventListenerHash listenerHash = null;
    
    
    /** 
     * Create unshared empty Attribute node */
    Attribute(String name, org.w3c.dom.Document owner) {
        // A new node has no tree or cached instance; getSNode later fills the instance from the
        // registry.
        super(name);
        myOwner = owner;
    }
    
 
    /**
     * Create Attribute node either as a deep or shallow copy of an existing
     * node.
     * @param shared    node to clone
     * @param deep      true for deep copy, false for shallow copy
     * @param owner     Document to which cloned node belongs
     */
    Attribute(SAttribute shared, boolean deep, org.w3c.dom.Document owner) {
        super(shared, deep);
        myOwner = owner;
        // Only a deep copy adopts the source as its node instance. A shallow copy leaves it null,
        // so getSNode takes the registry default.
        if (deep) mySNode = shared;
    }


    /**
     * Add event listener to node's list for the specified event type */
    public void addEventListener(String type, EventListener listener,
    boolean useCapture, EventGroup group) {
        // The hash is created with the first listener, so nodes without listeners hold none.
        if (listenerHash == null)
            listenerHash = new EventListenerHash(this);
        listenerHash.put(type, listener, useCapture, group);
    }
    
    
    /**
     * Return the EventListenerList corresponding to the indicated event
	 * type, or null if no listener list currently exists. 
     * @param type  mutation event type
     */
    protected EventListenerList getEventListenerList(String type) {
        // Null means no listener of any type is registered.
        if (listenerHash==null) return null;
        else return listenerHash.getEventListenerList(type);
    }
    
    
    /** 
     * DOM override - just return owner doc */
    public org.w3c.dom.Document getOwnerDocument() {
        return myOwner;
    }
    
    
    /**
     * Return immutable node representation. 
     * Guaranteed to return instance that implements SNode.
     * Will pick up default node instance if none attached. */
    SNode getSNode() {
        // The instance is cached until pollute clears it.
        if (mySNode == null)
            mySNode = getSNode(0, Registry);
        return mySNode;
    }


    /** 
     * Return lowest tree on current node path, or null for orphans */
    STree getTree(boolean orphans) { 
        // When orphans is true this always returns null, even when a tree is set.
        return orphans ? null : myTree;
    }
    
    
    /** 
     * Pollute the tree and drop the unique node instance */
    void pollute() {
        // A node without a tree only drops its instance.
        if (myTree != null)
            myTree.pollute();
        // The next getSNode call fetches a fresh instance from the registry.
        mySNode = null;
    }
    
    
    /** 
     * Remove specified event listener for the specified event type.
     * @param type      mutation event type
     * @param listener  event observer to remove
     * @param useCapture    true if listener is for event capture phase
     * @param group     EventGroup in which EventListener groups them.
     */
    public void removeEventListener(String type, EventListener listener,
    boolean useCapture, EventGroup group) {
        if (listenerHash == null) return;
        // Removing a listener that was never added does nothing.
        if (listenerHash.contains(type, listener, useCapture, group)) {
            listenerHash.remove(type, listener, useCapture, group);
            // Dropping the empty hash lets getEventListenerList report null again;
            // addEventListener recreates it when needed.
            if (listenerHash.size() == 0) listenerHash = null;
        }
    }
    
 
    /** 
     * Set lowest tree on current node path */
    void setTree(STree tree) { myTree = tree; }
    
    
    /** 
     * Return self as the unique node instance.
     */
    SNode unshare(STree tree) { return this; }    
}
