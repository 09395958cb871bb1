package com.bellenix.dom.imp;

import org.w3c.dom.Node;

/**
 * Document is implementation private; represents the pimpl class for Document: the children, at
 * most one document type and one document element among comments and processing instructions.
 */
class SDocument extends Parent {

    private String myNamespaceURI;

    SDocument() {
	super("#document");
    }

    SDocument(SDocument clone, boolean deep) {
	super(clone, deep);
	myNamespaceURI = clone.myNamespaceURI;
    }

    public short getNodeType() {
	return DOCUMENT_NODE;
    }

    /**
     * The namespace given to createDocument.
     */
    public String getNamespaceURI() {
	return myNamespaceURI;
    }

    void setNamespaceURI(String namespaceURI) {
	myNamespaceURI = namespaceURI;
    }

    private int indexOfType(short type) {
	for (int i = 0, n = getChildCount(); i < n; ++i)
	    if (getSNodeAt(i).getNodeType() == type)
		return i;
	return -1;
    }

    /**
     * The document type, without unsharing it; or null.
     */
    com.bellenix.dom.SDocumentType getSDocumentType() {
	int i = indexOfType(DOCUMENT_TYPE_NODE);
	return i < 0 ? null : (com.bellenix.dom.SDocumentType)getSNodeAt(i);
    }

    /**
     * The document element, without unsharing it; or null.
     */
    com.bellenix.dom.SElement getDocumentSElement() {
	int i = indexOfType(ELEMENT_NODE);
	return i < 0 ? null : (com.bellenix.dom.SElement)getSNodeAt(i);
    }

    public Object register() {
	return new SDocument(this, true);
    }

//--------------------------------------------------------------------------------
//	org.w3c.dom.Document METHODS
//--------------------------------------------------------------------------------

    public org.w3c.dom.DocumentType getDoctype() {
	int i = indexOfType(DOCUMENT_TYPE_NODE);
	return i < 0 ? null : (org.w3c.dom.DocumentType)getNodeAt(i);
    }

    public org.w3c.dom.Element getDocumentElement() {
	int i = indexOfType(ELEMENT_NODE);
	return i < 0 ? null : (org.w3c.dom.Element)getNodeAt(i);
    }

    // No attribute is of type ID.
    public org.w3c.dom.Element getElementById(String elementId) {
	return null;
    }

    // Unknown, as the DOM allows.
    public String getInputEncoding() {
	return null;
    }

    public String getXmlEncoding() {
	return null;
    }

    public String getDocumentURI() {
	return null;
    }

    // The Level 2 and 3 operations below have no meaning here.
    public org.w3c.dom.Element createElementNS(String namespaceURI, String qualifiedName) {
	throw notSupported();
    }

    public org.w3c.dom.Attr createAttributeNS(String namespaceURI, String qualifiedName) {
	throw notSupported();
    }

    public boolean getXmlStandalone() {
	throw notSupported();
    }

    public void setXmlStandalone(boolean xmlStandalone) {
	throw notSupported();
    }

    public String getXmlVersion() {
	throw notSupported();
    }

    public void setXmlVersion(String xmlVersion) {
	throw notSupported();
    }

    public boolean getStrictErrorChecking() {
	throw notSupported();
    }

    public void setStrictErrorChecking(boolean strictErrorChecking) {
	throw notSupported();
    }

    public void setDocumentURI(String documentURI) {
	throw notSupported();
    }

    public Node adoptNode(Node source) {
	throw notSupported();
    }

    public org.w3c.dom.DOMConfiguration getDomConfig() {
	throw notSupported();
    }

    public void normalizeDocument() {
	throw notSupported();
    }

    public Node renameNode(Node n, String namespaceURI, String qualifiedName) {
	throw notSupported();
    }
}
