/*
 * Holds an entity's public id, system id and notation name on top of Parent's name and children.
 * An entity is registered only as equal to one with the same name, the same children and the same
 * three identifiers, each compared null-safely.
 */
package com.bellenix.dom.imp;

/**
 * Entity is implementation private; represents the pimpl class for Entity. The children are the
 * replacement text.
 */
class SEntity extends Parent implements com.bellenix.dom.SEntity {

    private String myPublicId;
    private String mySystemId;
    private String myNotationName;

    SEntity(String name, String pubid, String sysid, String notation) {
	super(name);
	myPublicId = pubid;
	mySystemId = sysid;
	myNotationName = notation;
    }

    /**
     * The three identifiers are copied as they are; Parent copies the name and, if deep, the
     * children.
     */
    SEntity(SEntity clone, boolean deep) {
	super(clone, deep);
	myPublicId = clone.myPublicId;
	mySystemId = clone.mySystemId;
	myNotationName = clone.myNotationName;
    }

    SNode cloneNode(org.w3c.dom.Document doc, boolean deep) {
	// Wraps the registered form of this entity for doc.
	return new Entity((SEntity)getSNode(), deep, doc);
    }

    public short getNodeType() {
	return ENTITY_NODE;
    }

    public String getPublicId() {
	return myPublicId;
    }

    public String getSystemId() {
	return mySystemId;
    }

    public String getNotationName() {
	return myNotationName;
    }

    // Not known for a parsed entity.
    public String getInputEncoding() {
	// The three encoding and version getters always answer null.
	return null;
    }

    public String getXmlEncoding() {
	return null;
    }

    public String getXmlVersion() {
	return null;
    }

    /**
     * Null-safe equality: two nulls are equal, and null differs from any string.
     */
    static boolean equal(String s1, String s2) {
	return s1 == null ? s2 == null : s1.equals(s2);
    }

    public boolean isRegisteredAs(Object other) {
	SEntity e = (SEntity)other;
	// Parent's check covers the name and the children; the identifiers must also match, so an
	// external entity never shares with an internal one of the same name.
	return isRegisteredAs((Parent)e) && equal(myPublicId, e.myPublicId)
	    && equal(mySystemId, e.mySystemId) && equal(myNotationName, e.myNotationName);
    }

    public Object register() {
	return new SEntity(this, true);
    }
}
