package com.bellenix.dom.imp;

/**
 * The shared attribute list of an element, kept in name order. It is not a node of the DOM.
 */
class SAttrList extends STree {

    SAttrList() {
    }

    SAttrList(SAttrList clone) {
	super(clone, true);
    }

    public String getNodeName() {
	return null;
    }

    public short getNodeType() {
	return 0;
    }

    /**
     * A writable copy of this list for element.
     */
    SNode unshare(STree element) {
	return new AttrList((Element)element, this);
    }

    public boolean isRegisteredAs(Object other) {
	return isRegisteredAs((STree)other);
    }

    public Object register() {
	return new SAttrList(this);
    }
}
