package com.bellenix.dom.imp;

import com.bellenix.dom.events.EventGroup;
import com.bellenix.dom.imp.events.EventListenerHash;
import com.bellenix.dom.imp.events.EventListenerList;

import org.w3c.dom.events.EventListener;

/**
 * Processing instruction bound to one owner document, with its own tree, cached shared node and
 * listeners.
 */
final class ProcessingInstruction extends SProcessingInstruction
implements com.bellenix.dom.ProcessingInstruction, Registry.Candidate
{
    public static final String CVSVersion = "$Id: ProcessingInstruction.java,v 1.2 2000/02/04 17:40:04 devuser Exp $";
    
    // Properties
    private STree myTree;
    private org.w3c.dom.Document myOwner;
    private SNode mySNode;
    private static final Registry Registry = new Registry();
    
    // Constructors
    ProcessingInstruction(SProcessingInstruction shared, org.w3c.dom.Document owner) 
    { 
	super(shared);
	myOwner = owner;
	// The shared instruction is always cached, so getSNode returns it without using the registry.
	mySNode = shared;
    }
    
    ProcessingInstruction(String target, String data, org.w3c.dom.Document owner)
    {
	super(target, data);
	myOwner = owner;
    }

    // EventTarget methods start
    
    public void addEventListener(String type, EventListener listener, 
			  boolean useCapture, EventGroup group)
    {
	if (listenerHash == null) {
	    listenerHash = new EventListenerHash(this);
	}
	listenerHash.put(type, listener, useCapture, group);
    }
    
    // EventTarget methods end
    
    protected EventListenerList getEventListenerList(String type)
    {
	if (listenerHash == null) {
	    return null;
	} else {
	    return listenerHash.getEventListenerList(type);
	}
    }
    
    /**
     * Get the document object which owns this element
     */
    public org.w3c.dom.Document getOwnerDocument() { return(myOwner); };
    
    SNode getSNode()
    {
	if (mySNode == null) {
	    mySNode = getSNode(0, Registry);
	};
	return(mySNode);
    };
    
    /** 
     * Get this node's tree
     */
    STree getTree(boolean orphans) {
	// Unlike Entity and Notation, the tree is returned whether or not orphans is set.
	return(myTree);
    };
    
    void pollute() 
    {
	// Marks the tree, if any, and drops the cached shared node so getSNode rebuilds it.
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
	    // Dropping the empty hash keeps null as the marker for no listeners.
	    if (listenerHash.size() == 0) listenerHash = null;
	};
    };
    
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
