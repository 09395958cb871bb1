package com.bellenix.dom.imp;

/**
 * The writable entity or notation list of one document type. Changes pollute the document type.
 */
final class DefList extends SDefList implements Registry.Candidate {

    private DocumentType myOwner;
    private SNode mySNode;
    private static final Registry Registry = new Registry();

    DefList(DocumentType owner) {
	myOwner = owner;
    }

    DefList(DocumentType owner, SDefList shared) {
	super(shared);
	myOwner = owner;
	mySNode = shared;
    }

    org.w3c.dom.Document getFactoryDocument() {
	return myOwner.getOwnerDocument();
    }

    SNode getSNode() {
	if (mySNode == null)
	    mySNode = getSNode(0, Registry);
	return mySNode;
    }

    void pollute() {
	mySNode = null;
	myOwner.pollute();
    }

    SNode unshare(STree tree) {
	return this;
    }
}
