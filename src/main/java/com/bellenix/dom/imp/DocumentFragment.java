package com.bellenix.dom.imp;

import com.bellenix.dom.events.EventGroup;
import com.bellenix.dom.imp.events.EventListenerHash;
import com.bellenix.dom.imp.events.EventListenerList;

import org.w3c.dom.events.EventListener;

/**
 * A fragment belongs to an owner document but is never a child. unshare always throws.
 */
final
class DocumentFragment
    extends SDocumentFragment
    implements com.bellenix.dom.DocumentFragment, Registry.Candidate {



    /** This provides the CVS version tag for this file */
    public static final String CVSVersion = "$Id: DocumentFragment.java,v 1.2 2000/02/04 17:40:05 devuser Exp $";
    
    private org.w3c.dom.Document myOwner;
    private SNode mySNode;
    private STree myTree;

    /** Registry used by this share when it is constructed */
    private static final Registry Registry = new Registry();

    /** Map of event listeners defined on this node */
    private EventListenerHash listenerHash = null;

    /**
     * Copy constructor. A deep copy reuses the source as its cached shared node.
     */
    DocumentFragment(SDocumentFragment shared, boolean deep,
		     org.w3c.dom.Document owner) {
	super(shared, deep);
	myOwner = owner;

	if (deep)
	    mySNode = shared;
    }

    /**
     * Fragment created empty for its owner document.
     */
    DocumentFragment(org.w3c.dom.Document owner) {
	myOwner = owner;
    }
    
    // inherit javadoc from org.w3c.dom.events.EventTarget
    public void addEventListener(String type, EventListener listener,
                                 boolean useCapture, EventGroup group) {
        if (listenerHash == null)
            listenerHash = new EventListenerHash(this);

        listenerHash.put(type, listener, useCapture, group);
    }
    
    // inherit javadoc from EventTarget
    protected EventListenerList getEventListenerList(String type) {
	if (listenerHash == null)
	    return null;
	
	return listenerHash.getEventListenerList(type);
    }

    // inherit javadoc from org.w3c.dom.Node
    public org.w3c.dom.Document getOwnerDocument() {
	return myOwner;
    }

    // inherit javadoc from SNode
    SNode getSNode() {
	// Built on demand and cached until pollute() clears it.
	if (mySNode == null)
	    mySNode = getSNode(0, Registry);
	return mySNode;
    }

    // inherit javadoc from SNode
    STree getTree(boolean orphans) {
	return myTree;
    }

    // inherit javadoc from SNode
    void pollute() {
	if (myTree != null)
	    myTree.pollute();
	// Forces getSNode to rebuild the shared node after a change.
	mySNode = null;
    }

    // inherit javadoc from EventTarget
    public void removeEventListener(String type, EventListener listener,
                                    boolean useCapture, EventGroup group) {
        if (listenerHash == null)
            return;

        if (listenerHash.contains(type, listener, useCapture, group)) {
            listenerHash.remove(type, listener, useCapture, group);
            // An empty listener map is discarded, so getEventListenerList returns null again.
            if (listenerHash.size() == 0)
                listenerHash = null;
        }
    }
    
    // inherit javadoc from SNode
    void setTree(STree tree) {
	// A tree is still recorded here and passed to pollute(), even though the fragment itself
	// cannot be unshared into one.
	myTree = tree;
    }
    
    // inherit javadoc from SNode
    SNode unshare(STree tree) {
	// a DocumentFragment CANNOT be part of a tree
	throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR,
			       "DocumentFragment is not a child of any node.");
    }

}
