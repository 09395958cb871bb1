package com.bellenix.dom.imp;

import com.bellenix.dom.events.EventGroup;
import com.bellenix.dom.imp.events.EventListenerHash;
import com.bellenix.dom.imp.events.EventListenerList;

import org.w3c.dom.events.EventListener;

/**
 * Entity reference bound to one owner document. It is read-only: pollute always throws.
 */
final class EntityReference extends SEntityReference implements com.bellenix.dom.EntityReference, Registry.Candidate
{
    public static final String CVSVersion = "$Id: EntityReference.java,v 1.2 2000/02/04 17:40:07 devuser Exp $";
    
    // Properties
    private STree myTree;
    private org.w3c.dom.Document myOwner;
    private SNode mySNode;
    private static final Registry Registry = new Registry();
    
    // Constructors
    EntityReference(SEntityReference shared, org.w3c.dom.Document owner) 
    { 
	// The copy is rebuilt by name, so the entity is resolved again against the new owner's
	// doctype.
	this(shared.getNodeName(), owner);
    }
    
    EntityReference(String entname, org.w3c.dom.Document owner)
    {
	super(getEntityNode(entname, owner));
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
    
    private static Entity getEntityNode(String nodeName, 
					org.w3c.dom.Document owner)
    {
	// The entity is looked up in the owner's doctype. If there is no doctype or no such entity, a
	// fresh Entity with null public id, system id and notation is made; it is not added to the
	// doctype here.
	DocumentType dtd = (DocumentType)owner.getDoctype();
	if (dtd != null) {
	    Entity ent = (Entity)dtd.getEntity(nodeName);
	    if (ent != null) return(ent);
	};
	return(new Entity(nodeName, null, null, null, owner));
    }
    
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
	return(myTree);
    };
    
    void pollute() 
    {
	// Any change path that marks this node dirty fails, which keeps entity references
	// unmodifiable.
	throw new DOMException
	    (org.w3c.dom.DOMException.NO_MODIFICATION_ALLOWED_ERR,
	     "Entity references are read-only");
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
