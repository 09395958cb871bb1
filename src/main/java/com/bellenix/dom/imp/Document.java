package com.bellenix.dom.imp;

import com.bellenix.dom.events.EventGroup;
import com.bellenix.dom.imp.events.EventListenerHash;
import com.bellenix.dom.imp.events.EventListenerList;
import com.bellenix.xml.EntitySource;
import com.bellenix.xml.Parser;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.URL;
import java.text.ParseException;

import org.w3c.dom.Attr;
import org.w3c.dom.events.EventListener;

/**
 * Implementation of DOM interface {@link com.bellenix.dom.Document}.
 * Extends class {@link SDocument} by adding the following features:
 * <UL>
 *  <LI>Looks up document rules (child order, resources and references)
 *   from its <code>DOMImplementation</code>, keyed by the name of the
 *   document type or document element.</LI>
 *  <LI>Implements methods for parsing and writing the document
 *   from/to readers, strings, URLs and writers.</LI>
 *  <LI>Checks the structure of the document's children when they
 *   are inserted or replaced.</LI>
 *  <LI>Provides methods to add and remove event listeners to and from
 *   document events.</LI>
 * </UL>
 */
public final
class Document extends SDocument
    implements com.bellenix.dom.Document, Registry.Candidate {

    /** This provides the CVS version tag for this file */
    public static final String CVSVersion = "$Id: Document.java,v 1.6 2000/02/08 21:46:46 devuser Exp $";
    
    /** <code>DOMImplementation</code> implementing this document */
    private DOMImplementation myImp;
    /** Cached shared node for this document */
    private SNode mySNode;
    /** Tree this document's layout belongs to */
    private STree myTree;
    /** Count of event listeners registered within this document */
    private int totalListenerCount = 0;
    /** Child ordering rules for this document */
    NamedArray myChildOrder;
    /** Resource definitions for this document */
    NamedArray myResources;
    /** Reference mappings for this document */
    NamedArray myReferences;
    
    /** Registry used by this share when it is constructed */
    private static final Registry Registry = new Registry();
    
    /** Map of event listeners defined on this document */
    private EventListenerHash listenerHash = null;
    
    /**
     * The implementation must be stored before getRules() runs, because the rule lookup goes
     * through it. Without that, a document that already has a doctype or root element would hit a
     * null implementation.
     */
    Document(DOMImplementation imp) {
	myImp = imp;
	// look up rules for the existing doctype or document element
	getRules();
    }
    
    /**
     * Copy constructor used by cloneNode.
     */
    Document(SDocument shared, boolean deep, DOMImplementation imp) {
	super(shared, deep);
	myImp = imp;
	// A deep copy reuses the source as its cached shared node. A shallow copy leaves the cache
	// empty, so getSNode builds a new one on first use.
	if (deep)
	    mySNode = shared;
	// look up rules for the existing doctype or document element
	getRules();
    }
    
    // inherit javadoc from org.w3c.dom.events.EventTarget
    public void addEventListener(String type, EventListener listener,
				 boolean useCapture, EventGroup group) {
	// The listener map is created lazily, so documents that never register a listener carry no
	// map.
	if (listenerHash == null)
	    listenerHash = new EventListenerHash(this);

	listenerHash.put(type, listener, useCapture, group);
    }
    
    // inherit javadoc from SNode
    SNode cloneNode(org.w3c.dom.Document doc, boolean deep) {
	// The clone is built from this document's shared node and keeps this document's
	// implementation. The doc argument is not used.
	return new Document((SDocument)getSNode(), deep, myImp);
    }
    
    // inherit javadoc from org.w3c.dom.Document
    public Attr createAttribute(String name) {
	// Names are interned before use. A null name throws NullPointerException here rather than
	// producing a node.
	return new Attribute(name.intern(), this);
    }
    
    // inherit javadoc from org.w3c.dom.Document
    public org.w3c.dom.CDATASection createCDATASection(String data) {
	return new com.bellenix.dom.imp.CDATASection(data, this);
    }
    
    // inherit javadoc from org.w3c.dom.Document
    public org.w3c.dom.Comment createComment(String data) {
	return new Comment(data, this);
    }
    
    // inherit javadoc from org.w3c.dom.Document
    public org.w3c.dom.DocumentFragment createDocumentFragment() {
	return new DocumentFragment(this);
    }
    
    // inherit javadoc from org.w3c.dom.Document
    public org.w3c.dom.DocumentType createDocumentType(String name,
						       String pubid,
						       String sysid,
						       String content) {
	return new DocumentType(name.intern(), pubid, sysid, content, this);
    }
    
    // inherit javadoc from org.w3c.dom.Document
    public org.w3c.dom.Element createElement(String tagName) {
	return new Element(tagName.intern(), this);
    }
    
    /**
     * Entity with no public id, system id or notation.
     */
    public org.w3c.dom.Entity createEntity(String name) {
	return new Entity(name.intern(), null, null, null, this);
    }
    
    public org.w3c.dom.Entity createEntity(String name, String pubid,
					   String sysid, String notation) {
	// Unlike the name, the notation may be null and is passed on as null without interning.
	if (notation != null)
	    notation = notation.intern();
	return new Entity(name.intern(), pubid, sysid, notation, this);
    }
    
    // inherit javadoc from org.w3c.dom.Document
    public org.w3c.dom.EntityReference createEntityReference(String name) {
	return new EntityReference(name.intern(), this);
    }
    
    public org.w3c.dom.Notation createNotation(String name, String pubid, String sysid) {
	return new Notation(name.intern(), pubid, sysid, this);
    }
    
    // inherit javadoc from org.w3c.dom.Document
    public org.w3c.dom.ProcessingInstruction createProcessingInstruction(String target,
									 String data) {
	return new ProcessingInstruction(target.intern(), data, this);
    }
    
    // inherit javadoc from org.w3c.dom.Document
    public org.w3c.dom.Text createTextNode(String data) {
	return new Text(data, this);
    }
    
    // inherit javadoc from com.bellenix.dom.Document
    public void decTotalListenerCount() {
	// The count never drops below zero, so an extra decrement leaves it at 0.
	if (totalListenerCount > 0)
	    totalListenerCount--;
    }
    
    /**
     * Returns null when no child order rules are loaded or when the name is not listed in them.
     */
    NamedArray getChildOrder(String name) {
	if (myChildOrder != null) {
	    int i = myChildOrder.findIndex(name);
	    if (i >= 0)
		return (NamedArray)myChildOrder.get(i);
	}
	return null;
    }
    
    // inherit javadoc from EventTarget
    protected EventListenerList getEventListenerList(String type) {
	if (listenerHash == null)
	    return null;
	
	return listenerHash.getEventListenerList(type);
    }
    
    org.w3c.dom.Document getFactoryDocument() {
        return this;
    }
    
    // inherit javadoc from org.w3c.dom.Document
    public org.w3c.dom.DOMImplementation getImplementation() {
	return myImp;
    }
    
    // inherit javadoc from org.w3c.dom.Node
    public org.w3c.dom.Document getOwnerDocument() {
	// this toplevel document does not belong to any document
	return null;
    }
    
    /**
     * Two-level lookup, first by tag name and then by reference name within that tag's entry.
     * Returns null if either level is missing.
     */
    NamedArray getReference(String tagname, String referencename) {
	if (myReferences != null) {
	    int i = myReferences.findIndex(tagname);
	    if (i >= 0) {
		NamedArray references = (NamedArray)myReferences.get(i);
		i = references.findIndex(referencename);
		if (i >= 0)
		    return (NamedArray)references.get(i);
	    }
	}
	return null;
    }
    
    /**
     * Searches this document for a DocumentType or the document root
     * element, to see if this document has a "registered" set of
     * rules. If either is found, getRules(String) is called with its
     * name.
     */
    void getRules() {
	// The doctype name takes priority, and the root element name is used only when there is no
	// doctype.
	com.bellenix.dom.SNode n = getSDocumentType();
	if (n == null)
	    n = getDocumentSElement();
	if (n != null)
	    getRules(n.getNodeName());
    }
    
    /**
     * Called from getRules; asks the DOMImplementation for the rules
     * registered under the given name and caches the child order,
     * resource and reference rules.
     */
    void getRules(String name) {
	// Only the child order is cleared here. Resource and reference rules from an earlier lookup
	// remain unless the new rules contain replacements.
	myChildOrder = null;
	NamedArray rules = myImp.getDocumentRules(name);
	if (rules != null) {
	    int i = rules.findIndex("ChildOrder");
	    if (i >= 0)
		myChildOrder = (NamedArray)rules.get(i);
	    i = rules.findIndex("Resource");
	    if (i >= 0)
		myResources = (NamedArray)rules.get(i);
	    i = rules.findIndex("Reference");
	    if (i >= 0)
		myReferences = (NamedArray)rules.get(i);
	}
    }
    
    // inherit javadoc from SDocument
    SNode getSNode() {
	// Built on demand and cached until pollute() clears it.
	if (mySNode == null)
	    mySNode = getSNode(0, Registry);
	return mySNode;
    }
    
    // inherit javadoc from com.bellenix.dom.Document
    public int getTotalListenerCount() {
	return totalListenerCount;
    }
    
    // inherit javadoc from SNode
    STree getTree(boolean orphans) {
	/* returns null because the Document is
	 * effectively always orphaned from the
	 * tree of its child nodes.
	 */
	return null;
    }
    
    public org.w3c.dom.Node importNode(org.w3c.dom.Node importedNode,
				       boolean deep)
	throws org.w3c.dom.DOMException {
	
	short type = importedNode.getNodeType();
	// Whole documents and doctypes cannot be imported into another document.
	if (type == org.w3c.dom.Node.DOCUMENT_NODE ||
	    type == org.w3c.dom.Node.DOCUMENT_TYPE_NODE) {
	    throw new DOMException(DOMException.NOT_SUPPORTED_ERR,
				   "the type of node being imported is not supported");
	}
	
	// Only nodes of this implementation can be imported, and they are cloned with this document as
	// owner.
	if (importedNode instanceof SNode) {
	    return ((SNode)importedNode).cloneNode(this, deep);
	}
	else {
	    /* NOTE: we are currently NOT supporting imported nodes
	     * from other DOM implementations (subclasses of some other
	     * org.w3c.dom.Node besides SNode).
	     */
	    throw new DOMException(DOMException.NOT_SUPPORTED_ERR,
				   "importing nodes from other DOM implementations is not currently supported");
	}
    }
    
    // inherit javadoc from com.bellenix.dom.Document
    public void incTotalListenerCount() {
	totalListenerCount++;
    }
    
    // inherit javadoc from SNode
    void insertBefore(SNode newChild, SNode refChild, boolean orphans)
	throws org.w3c.dom.DOMException {
	
	// Nothing may be inserted ahead of an existing "xml" declaration, so it stays the first child.
	if (refChild != null &&
	    (refChild.getNodeType() == org.w3c.dom.Node.PROCESSING_INSTRUCTION_NODE) &&
	    (refChild.getNodeName().equals("xml"))) {
	    throw new DOMException
		(DOMException.HIERARCHY_REQUEST_ERR,
		 "Existing xml declaration must precede this child.");
	}
	
	switch(newChild.getNodeType()) {
	 case org.w3c.dom.Node.COMMENT_NODE:
	    break;
	 case org.w3c.dom.Node.PROCESSING_INSTRUCTION_NODE:
	    String name = newChild.getNodeName();
	    // The case-insensitive match catches spellings such as "XML", which are then rejected.
	    // Only the exact lower-case name is accepted.
	    if (name.equalsIgnoreCase("xml")) {
		if (!name.equals("xml")) {
		    throw new DOMException
			(DOMException.HIERARCHY_REQUEST_ERR,
			 "xml declaration must be lower case.");
		}
		// In an empty document both refChild and the first child are null, so appending the
		// declaration is allowed.
		if (refChild != getFirstChild()) {
		    throw new DOMException
			(DOMException.HIERARCHY_REQUEST_ERR,
			 "xml declaration must occur first.");
		}
	    }
	    break;
	 // Rules for a doctype: there can be only one, it must come before the document element and
	 // its name must match it. With no element yet, rules are looked up by the doctype's name.
	 case org.w3c.dom.Node.DOCUMENT_TYPE_NODE:
	    org.w3c.dom.Element e = getDocumentElement();
	    org.w3c.dom.DocumentType dt = getDoctype();
	    if (dt != null) {
		throw new DOMException
		    (DOMException.HIERARCHY_REQUEST_ERR,
		     "Document may only contain one document type.");
	    }
	    if (e != null) {
		// Rejects appending, or a reference child that compares after the existing document element.
		if (refChild == null ||
		    ((com.bellenix.dom.Node)refChild).compareOrder(e) > 0)
		throw new DOMException
		    (DOMException.HIERARCHY_REQUEST_ERR,
		     "Document type must precede document element");
		if (!e.getNodeName().equals(newChild.getNodeName()))
		    throw new DOMException
			(DOMException.HIERARCHY_REQUEST_ERR,
			 "Document type must match document element");
	    }
	    else
		getRules(newChild.getNodeName());
	    break;
	 // Same rules as the doctype case, seen from the element side. With no doctype, the element's
	 // name selects the rules.
	 case org.w3c.dom.Node.ELEMENT_NODE:
	    e = getDocumentElement();
	    dt = getDoctype();
	    if (e != null) {
		throw new DOMException
		    (DOMException.HIERARCHY_REQUEST_ERR,
		     "Document may only contain one document element.");
	    }
	    if (dt != null) {
		// Rejects insertion before or at the doctype's position, since the element must follow it.
		if (refChild != null &&
		    ((com.bellenix.dom.Node)refChild).compareOrder(dt) <= 0)
		throw new DOMException
		    (DOMException.HIERARCHY_REQUEST_ERR,
		     "Document type must precede document element");
		if (!dt.getNodeName().equals(newChild.getNodeName()))
		    throw new DOMException
			(DOMException.HIERARCHY_REQUEST_ERR,
			 "Document type must match document element");
	    }
	    else
		getRules(newChild.getNodeName());
	    break;
	 // Only comments, processing instructions, one doctype and one element are allowed. Text and
	 // every other node type are rejected.
	 default:
	    throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR,
				   "Illegal document contents");
	}
	
	// The rules may already have been reloaded by this point, even if the superclass insert then
	// fails.
	super.insertBefore(newChild, refChild, orphans);
	
    }
    
    // inherit javadoc from com.bellenix.dom.Document
    public void parseXML(Reader reader, int parseOptions)
	throws ParseException {
	
	Parser.parseDocument(this, reader, parseOptions);
    }
    
    // inherit javadoc from com.bellenix.dom.Document
    public void parseXML(URL url, int parseOptions)
	throws ParseException, IOException {
	
	Parser.parseDocument(this, url, parseOptions);
    }
    
    // inherit javadoc from com.bellenix.dom.Document
    public org.w3c.dom.Element parseXMLElement(Reader reader, int parseOptions)
	throws ParseException {
	
	return Parser.parseElement(this, reader, parseOptions);
    }
    
    // inherit javadoc from com.bellenix.dom.Document
    public org.w3c.dom.Element parseXMLElement(String element, int parseOptions)
	throws ParseException {
	
	// The string is read through a StringReader, so no base URL is available for this call.
	return Parser.parseElement(this, new StringReader(element), parseOptions);
    }
    
    // inherit javadoc from com.bellenix.dom.Document
    public org.w3c.dom.Element parseXMLElement(String element,
					       URL baseURL,
					       int parseOptions)
	throws ParseException {
	
	// The base URL travels with the reader inside an EntitySource.
	return Parser.parseElement
	    (this, new EntitySource(baseURL, new StringReader(element)), parseOptions);
    }
    
    public org.w3c.dom.Element parseXMLElement(URL url, int parseOptions)
	throws ParseException, IOException {
	
	return Parser.parseElement(this, url, parseOptions);
    }
    
    // inherit javadoc from SNode
    void pollute() {
	if (myTree != null)
	    myTree.pollute();
	// Drops the cached shared node so that the next getSNode call rebuilds it.
	mySNode = null;
    }
    
    // inherit javadoc from EventTarget
    public void removeEventListener(String type, EventListener listener,
				    boolean useCapture, EventGroup group) {
	if (listenerHash == null)
	    return;
	
	// Listeners that were never registered are ignored.
	if (listenerHash.contains(type, listener, useCapture, group)) {
	    listenerHash.remove(type, listener, useCapture, group);
	    // An empty map is discarded, so getEventListenerList returns null again.
	    if (listenerHash.size() == 0)
		listenerHash = null;
	}
    }
    
    // inherit javadoc from SNode
    public void replaceChild(SNode newChild, SNode oldChild, boolean orphans)
	throws org.w3c.dom.DOMException {
	
	// Replacing a child with itself is a no-op.
	if (newChild == oldChild)
	    return;
	
	// A same-type, same-name swap calls the superclass insertBefore directly, bypassing this
	// class's structure checks. Those checks would refuse a second doctype or element while the
	// old one is still present. The new child is inserted first so that the old child can still
	// serve as the position marker.
	if (newChild.getNodeType() == oldChild.getNodeType() &&
	    newChild.getNodeName().equals(oldChild.getNodeName())) {
	    super.insertBefore(newChild, oldChild, orphans);
	    removeChild(oldChild, orphans);
	}
	else {
	    // All other replacements are left to the superclass.
	    super.replaceChild(newChild, oldChild, orphans);
	}
    }
    
    // inherit javadoc from SNode
    void setTree(STree tree) {
	// a document is NEVER part of a tree
	throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR,
			       "Document is not a child of any node.");
    }
    
    // inherit javadoc from com.bellenix.dom.Document
    public void writeXML(Writer writer, int options)
	throws IOException {
	
	com.bellenix.xml.Writer.writeDocument(this, writer, options);
    }
    
}
