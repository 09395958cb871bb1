package com.bellenix.dom.imp;

import com.bellenix.dom.events.EventGroup;
import com.bellenix.dom.imp.events.EventListenerHash;
import com.bellenix.dom.imp.events.EventListenerList;

import org.w3c.dom.events.EventListener;

/**
Text is implementation private; the document-owned instance backed by a shared SText.

@see com.bellenix.dom.imp.SText
*/

final class Text extends SText implements com.bellenix.dom.Text, Registry.Candidate {

//-------------------------------------------------------------------------------------
//	TRANSIENT FIELDS NOT CLONED
//-------------------------------------------------------------------------------------

/**
The CVS version ID for the latest class file check-in:	${Id}.
*/
    public static final String CVSVersion = "$Id: Text.java,v 1.2 2000/02/04 17:40:07 devuser Exp $";

//*	The top layer, reference to the balanced read/write tree. */
// TRANSIENT
    private STree myTree;

//*	The constructing document. */
// TRANSIENT
    private org.w3c.dom.Document myOwner;

//*	Shared instance, if not orphan. */
// TRANSIENT
    private SNode mySNode;

//*	The text singleton directory. */
// TRANSIENT
    private static final Registry Registry = new Registry();

//-------------------------------------------------------------------------------------
//	EVENT LISTENERS
//-------------------------------------------------------------------------------------

    private EventListenerHash listenerHash = null;

//--------------------------------------------------------------------------------
//	Text CLASS
//--------------------------------------------------------------------------------

/**
Create a new Text instance, initialized from a shared instance.

@param shared	The prototype for initializing this instance.
@param owner	The document that will own this text instance.
*/
    Text (SText shared, org.w3c.dom.Document owner) {
	super(shared);
	myOwner = owner;
	// The given shared instance is kept, so getSNode does not need to register this text again.
	mySNode = shared;
    }

/**
Create a new Text instance from a given string value.

@param data	The string value.
@param owner	The document that will own this text instance.
*/
    Text (String data, org.w3c.dom.Document owner) {
	super(data);
	// There is no shared instance yet; getSNode registers one on first use.
	myOwner = owner;
    }
//--------------------------------------------------------------------------------
//	EVENT TARGET METHODS
//--------------------------------------------------------------------------------

public void addEventListener (String type, EventListener listener, boolean useCapture, EventGroup group) {
                // The hash is created only when the first listener is added.
                if(listenerHash == null)
                    listenerHash = new EventListenerHash(this);
                listenerHash.put (type, listener, useCapture, group);
    }
            
    protected EventListenerList getEventListenerList(String type) {
                if(listenerHash == null) {
                    // Null means that no listener of any type is registered.
                    return null;
                }else{
                    return listenerHash.getEventListenerList(type);
                }
    }
    
//--------------------------------------------------------------------------------
//	NODE METHODS
//--------------------------------------------------------------------------------

/**
Get this node's owner document.

@return The owner document.
*/
    public org.w3c.dom.Document getOwnerDocument () {
	return myOwner;
    }

//	Access the shared instance, registering one if needed.
    SNode getSNode () {
	// The instance is registered lazily in the registry shared by all Text nodes, and it stays
	// cached until pollute clears it.
	if (mySNode == null)
	    mySNode = getSNode(0, Registry);
	return mySNode;
    }

//	Access the balanced read/write tree for transient nodes; a node may have a tree even if it has a shared instance within the Document.
    STree getTree (boolean orphans) {
	// The orphans flag has no effect. This returns the tree last given to setTree, or null.
	return myTree;
    }

//	Utility to pollute the tree and shared instance.
    void pollute () {
    // No effect if already orphan, otherwise, reflect back to document level.
	if (myTree != null)
	    myTree.pollute();
	// Dropping the cached instance makes the next getSNode register the current data anew. This
	// happens whether or not a tree is attached.
	mySNode = null;
    }
    
    public void removeEventListener (String type, EventListener listener, boolean useCapture, EventGroup group){
                if(listenerHash == null) {
                    return;
                }
                if(listenerHash.contains(type, listener, useCapture, group)) {
                    listenerHash.remove(type, listener, useCapture, group);
                    // An empty hash is dropped, so getEventListenerList returns null again.
                    if(listenerHash.size() == 0)
                        listenerHash = null;
                }
    }

//	Set the balanced read/write tree.
    void setTree (STree tree) {
	myTree = tree;
    }

//	Unshare the item; this instance is already read/write.
    SNode unshare (STree tree) {
	// The tree argument is not used, because this per-document instance is itself writable.
	return this;
    }
}
