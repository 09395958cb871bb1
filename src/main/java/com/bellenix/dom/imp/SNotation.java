/*
 * Holds a notation's name, public id and system id as a shareable node. cloneNode wraps the shared
 * form in a per-document Notation. getSNode and isRegisteredAs let a Registry match an equal
 * notation, and register returns a fresh copy through the copy constructor.
 */
package com.bellenix.dom.imp;

/**
 * Notation is implementation private; represents the pimpl class for Notation.
 */
class SNotation extends SNode implements com.bellenix.dom.SNotation {

    private String myName;
    private String myPublicId;
    private String mySystemId;

    SNotation(String name, String pubid, String sysid) {
	myName = name;
	myPublicId = pubid;
	mySystemId = sysid;
    }

    SNotation(SNotation shared) {
	this(shared.myName, shared.myPublicId, shared.mySystemId);
    }

    SNode cloneNode(org.w3c.dom.Document doc, boolean deep) {
	return new Notation((SNotation)getSNode(), doc);
    }

    public String getNodeName() {
	return myName;
    }

    public short getNodeType() {
	return NOTATION_NODE;
    }

    public String getPublicId() {
	return myPublicId;
    }

    public String getSystemId() {
	return mySystemId;
    }

    protected SNode getSNode(int hashcode, Registry registry) {
	// Only the name goes into the hash, so myName must be non-null; notations with the same name
	// but different ids hash alike and are told apart by isRegisteredAs.
	return super.getSNode(hashcode ^ myName.hashCode(), registry);
    }

    public boolean isRegisteredAs(Object other) {
	// other must be an SNotation, or the cast throws ClassCastException.
	SNotation n = (SNotation)other;
	return myName.equals(n.myName) && SEntity.equal(myPublicId, n.myPublicId)
	    && SEntity.equal(mySystemId, n.mySystemId);
    }

    public Object register() {
	return new SNotation(this);
    }
}
