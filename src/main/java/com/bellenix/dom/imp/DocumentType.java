package com.bellenix.dom.imp;

import com.bellenix.dom.events.EventGroup;
import com.bellenix.dom.imp.events.EventListenerHash;
import com.bellenix.dom.imp.events.EventListenerList;

import org.w3c.dom.events.EventListener;

final
class DocumentType
    extends SDocumentType
    implements com.bellenix.dom.DocumentType, Registry.Candidate {
    
    /** This provides the CVS version tag for this file */
    public static final String CVSVersion = "$Id: DocumentType.java,v 1.3 2000/02/08 21:46:45 devuser Exp $";
    
    /**
     * Once set, the owner cannot change. setOwnerDocument throws whenever it is already non-null.
     */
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
    DocumentType(SDocumentType shared, boolean deep,
		 org.w3c.dom.Document owner) {
	super(shared, deep);
	myOwner = owner;

	if (deep)
	    mySNode = shared;
    }

    /**
     * Doctypes from Document.createDocumentType get their owner here. Calling setOwnerDocument on
     * them therefore always throws.
     */
    DocumentType(String name, String pubid, String sysid, String content,
		 org.w3c.dom.Document owner) {
	super(name, pubid, sysid, content);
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
    
    // inherit javadoc from com.bellenix.dom.imp.SNode
    void setOwnerDocument(org.w3c.dom.Document doc)
	throws org.w3c.dom.DOMException {
	/* once you've got an owner, you cannot be moved
	 * to another owner.
	 */
	if (myOwner != null)
	    throw new DOMException
		(DOMException.WRONG_DOCUMENT_ERR,
		 "DocumentType object has already been used with a different document");
	// Reached only while the doctype has no owner yet.
	myOwner = doc;
    }

    // inherit javadoc from SNode
    void setTree(STree tree) {
	myTree = tree;
    }
    
    // inherit javadoc from SNode
    SNode unshare(STree tree) {
	// When joining a tree, the doctype is used as-is rather than copied.
	return this;
    }

}
