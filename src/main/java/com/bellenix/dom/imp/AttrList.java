/*
 * Wraps a shared attribute list for one element and caches its registered form in mySNode until a
 * change clears it.
 */
package com.bellenix.dom.imp;

/**
 * The writable attribute list of one element. Changes pollute the element.
 */
final class AttrList extends SAttrList implements Registry.Candidate {

    private Element myOwner;
    private SNode mySNode;
    /**
     * One registry is shared by every AttrList, so equal attribute lists across documents resolve
     * to one shared instance.
     */
    private static final Registry Registry = new Registry();

    AttrList(Element owner) {
	myOwner = owner;
    }

    AttrList(Element owner, SAttrList shared) {
	super(shared);
	myOwner = owner;
	mySNode = shared;
    }

    Element getOwner() {
	return myOwner;
    }

    org.w3c.dom.Document getFactoryDocument() {
	return myOwner.getOwnerDocument();
    }

    SNode getSNode() {
	// The lookup seeds the hash with 0 and returns the registered list equal to this one.
	if (mySNode == null)
	    mySNode = getSNode(0, Registry);
	return mySNode;
    }

    void pollute() {
	mySNode = null;
	myOwner.pollute();
    }

    SNode unshare(STree tree) {
	// Already a per-document list, so no copy is made.
	return this;
    }
}
