/*
 * Holds an attribute's name and string value. Sharing uses both: equal name and value give one
 * registered instance. Setting the value clears cached shared forms first and then notifies the
 * owning element.
 */
package com.bellenix.dom.imp;

/**
 * Attribute is implementation private; represents the pimpl class for Attribute. It keeps its
 * value as a string, with no child nodes.
 */
class SAttribute extends SNode implements com.bellenix.dom.SAttr {

    private String myName;

    private String myValue;

    SAttribute(String name) {
	myName = name;
    }

    /**
     * deep is ignored because an attribute has no children; name and value are copied.
     */
    SAttribute(SAttribute clone, boolean deep) {
	myName = clone.myName;
	myValue = clone.myValue;
    }

    SNode cloneNode(org.w3c.dom.Document doc, boolean deep) {
	// The new Attribute wraps the registered form, not this object, so wrappers never alias a
	// mutable node.
	return new Attribute((SAttribute)getSNode(), deep, doc);
    }

    public String getNodeName() {
	return myName;
    }

    public short getNodeType() {
	return ATTRIBUTE_NODE;
    }

    public String getNodeValue() {
	return myValue;
    }

    public void setNodeValue(String value) {
	setValue(value);
    }

//--------------------------------------------------------------------------------
//	org.w3c.dom.Attr METHODS
//--------------------------------------------------------------------------------

    public String getName() {
	return myName;
    }

    public String getValue() {
	return myValue;
    }

    /**
     * Set the value; the owner element moves among its siblings if this is a key attribute.
     */
    public void setValue(String value) {
	myValue = value;
	// Clearing the cached shared form comes before the owner reacts, so any registry lookup it
	// triggers sees the new value.
	pollute();
	SElement owner = (SElement)getOwnerElement();
	if (owner != null)
	    owner.reorderAttribute(myName);
    }

    public boolean getSpecified() {
	return true;
    }

    public org.w3c.dom.Element getOwnerElement() {
	STree list = getTree(false);
	// Only an attribute held in an AttrList has an owner; a shared SAttribute has no tree, so it
	// answers null.
	return list instanceof AttrList ? ((AttrList)list).getOwner() : null;
    }

    public boolean isId() {
	return false;
    }

    public org.w3c.dom.TypeInfo getSchemaTypeInfo() {
	throw notSupported();
    }

//--------------------------------------------------------------------------------
//	SHARING
//--------------------------------------------------------------------------------

    protected SNode getSNode(int hashcode, Registry registry) {
	// The name is XORed in, and the value is folded in only when non-null, matching the null-safe
	// comparison in isRegisteredAs.
	hashcode ^= myName.hashCode();
	if (myValue != null)
	    hashcode = hashcode * 31 + myValue.hashCode();
	return super.getSNode(hashcode, registry);
    }

    public boolean isRegisteredAs(Object other) {
	SAttribute a = (SAttribute)other;
	return myName.equals(a.myName) && (myValue == null ? a.myValue == null : myValue.equals(a.myValue));
    }

    public Object register() {
	// Registers a fresh SAttribute copy, so the registry never holds the caller's object.
	return new SAttribute(this, true);
    }
}
