package com.bellenix.dom.imp;

/**
 * The shared list of entities or notations of a document type, kept in name order. It is not a
 * node of the DOM.
 */
class SDefList extends STree {

    SDefList() {
    }

    SDefList(SDefList clone) {
	super(clone, true);
    }

    public String getNodeName() {
	return null;
    }

    public short getNodeType() {
	return 0;
    }

    /**
     * A writable copy of this list for doctype.
     */
    SNode unshare(STree doctype) {
	return new DefList((DocumentType)doctype, this);
    }

    public boolean isRegisteredAs(Object other) {
	return isRegisteredAs((STree)other);
    }

    public Object register() {
	return new SDefList(this);
    }
}
