package com.bellenix.dom.imp;

/**
 * EntityReference is implementation private; represents the pimpl class for EntityReference. Its
 * children are those of the entity it refers to.
 */
class SEntityReference extends Parent {

    SEntityReference(Entity entity) {
	super(entity, true);
    }

    SEntityReference(SEntityReference clone, boolean deep) {
	super(clone, deep);
    }

    SNode cloneNode(org.w3c.dom.Document doc, boolean deep) {
	return new EntityReference((SEntityReference)getSNode(), doc);
    }

    public short getNodeType() {
	return ENTITY_REFERENCE_NODE;
    }

    public Object register() {
	return new SEntityReference(this, true);
    }
}
