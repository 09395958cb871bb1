package com.bellenix.dom.imp;

import com.bellenix.dom.events.EventGroup;
import com.bellenix.dom.imp.events.EventListenerHash;
import com.bellenix.dom.imp.events.EventListenerList;

import org.w3c.dom.events.EventListener;

/**
 * CDATASection wrapper
 */
final class CDATASection extends SCDATASection 
implements com.bellenix.dom.CDATASection, Registry.Candidate {
    
    public static final String CVSVersion =
        "$Id: CDATASection.java,v 1.2 2000/02/04 17:40:05 sandland Exp $";
    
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
     * Create unshared CDATASection node */
    CDATASection(String data, org.w3c.dom.Document owner) {
        // mySNode and myTree stay null until getSNode or setTree fill them.
        super(data);
        myOwner = owner;
    }
    
    
    /**
     * Create CDATASection node as a copy of an existing node.
     * @param shared    node to clone
     * @param owner     Document to which cloned node belongs
     */
    CDATASection(SCDATASection shared, org.w3c.dom.Document owner) {
        super(shared);
        myOwner = owner;
        // A copy always adopts the source as its node instance, so getSNode returns it until
        // pollute clears it.
        mySNode = shared;
    }


    /**
     * Add event listener to node's list for the specified event type */
    public void addEventListener(String type, EventListener listener,
    boolean useCapture, EventGroup group) {
        // The hash is created with the first listener, so most nodes carry none.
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
        // The registry is used only after construction without a source, or after pollute.
        if (mySNode == null)
            mySNode = getSNode(0, Registry);
        return mySNode;
    }


    /** 
     * Return lowest tree on current node path */
    STree getTree(boolean orphans) { return myTree; }
    

    /** 
     * Pollute the tree and drop the unique node instance */
    void pollute() {
        // With no tree, only the cached instance is dropped.
        if (myTree != null)
            myTree.pollute();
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
        // Removing a listener that was never added leaves everything unchanged.
        if (listenerHash.contains(type, listener, useCapture, group)) {
            listenerHash.remove(type, listener, useCapture, group);
            // Emptying the hash returns the node to the no-listener state; the next add recreates
            // it.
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
