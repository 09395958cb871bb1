/*
 * Fragment node named "#document-fragment" whose children and name come from Parent. Cloning wraps
 * the registered form for the target document.
 */
package com.bellenix.dom.imp;

/**
 * DocumentFragment is implementation private; represents the pimpl class for DocumentFragment.
 */
class SDocumentFragment extends Parent {

    SDocumentFragment() {
	super("#document-fragment");
    }

    SDocumentFragment(SDocumentFragment clone, boolean deep) {
	super(clone, deep);
    }

    SNode cloneNode(org.w3c.dom.Document doc, boolean deep) {
	// Wraps the registered form, so the clone shares unchanged children.
	return new DocumentFragment((SDocumentFragment)getSNode(), deep, doc);
    }

    public short getNodeType() {
	return DOCUMENT_FRAGMENT_NODE;
    }

    public Object register() {
	// Registers a deep copy.
	return new SDocumentFragment(this, true);
    }
}
