package com.bellenix.xml;

import com.bellenix.dom.Document;
import com.bellenix.dom.DocumentType;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Parse XML with the JDK's SAX parser, building the nodes through the document's own create and
 * append calls. The parse options are not used.
 *
 * Comments, processing instructions and CDATA sections become nodes; references to general
 * entities are expanded (SAX tells where a reference starts, but not reliably where its text
 * ends). In the document type, entity and notation declarations become entities and notations,
 * and element and attribute-list declarations of the internal subset become its text.
 */
public class Parser {

    /**
     * Parse a document into doc.
     *
     * @exception ParseException	The text is not well-formed XML, or could not be read.
     */
    public static void parseDocument(Document doc, Reader reader, int options) throws ParseException {
	try {
	    parse(doc, new EntitySource(null, reader), false);
	}
	catch (IOException e) {
	    throw new ParseException(e.toString(), 0);
	}
    }

    public static void parseDocument(Document doc, URL url, int options) throws ParseException, IOException {
	parse(doc, new InputSource(url.toExternalForm()), false);
    }

    /**
     * Parse one element, owned by doc but not inserted in it.
     */
    public static Element parseElement(Document doc, Reader reader, int options) throws ParseException {
	return parseElement(doc, new EntitySource(null, reader), options);
    }

    public static Element parseElement(Document doc, EntitySource source, int options) throws ParseException {
	try {
	    return parse(doc, source, true);
	}
	catch (IOException e) {
	    throw new ParseException(e.toString(), 0);
	}
    }

    public static Element parseElement(Document doc, URL url, int options) throws ParseException, IOException {
	return parse(doc, new InputSource(url.toExternalForm()), true);
    }

    /**
     * @exception ParseException	With the line of the error as its offset.
     */
    private static Element parse(Document doc, InputSource source, boolean element)
	throws ParseException, IOException {
	Builder builder = new Builder(doc, element);
	try {
	    SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
	    // System identifiers are kept as written.
	    parser.getXMLReader().setFeature("http://xml.org/sax/features/resolve-dtd-uris", false);
	    parser.setProperty("http://xml.org/sax/properties/lexical-handler", builder);
	    parser.setProperty("http://xml.org/sax/properties/declaration-handler", builder);
	    parser.parse(source, builder);
	}
	catch (SAXParseException e) {
	    throw new ParseException("line " + e.getLineNumber() + ": " + e.getMessage(), e.getLineNumber());
	}
	catch (SAXException e) {
	    throw new ParseException(e.getMessage(), 0);
	}
	catch (ParserConfigurationException e) {
	    throw new ParseException(e.getMessage(), 0);
	}
	return builder.myElement;
    }

    /**
     * Builds the nodes for the SAX events.
     */
    private static class Builder extends DefaultHandler2 {

	private Document myDocument;
	private boolean myOnlyElement;
	private Element myElement;
	// The open nodes; the document, unless only an element is built.
	private ArrayList myOpen = new ArrayList();
	private StringBuffer myText = new StringBuffer();
	private boolean myCDATA = false;
	private boolean myInDTD = false;
	// Depth in the external DTD subset.
	private int myExternal = 0;
	private DocumentType myDoctype;
	private StringBuffer mySubset = new StringBuffer();

	Builder(Document doc, boolean element) {
	    myDocument = doc;
	    myOnlyElement = element;
	    if (!element)
		myOpen.add(doc);
	}

	private Node current() {
	    return myOpen.isEmpty() ? null : (Node)myOpen.get(myOpen.size() - 1);
	}

	private void append(Node node) {
	    if (current() != null)
		current().appendChild(node);
	}

	// Text is gathered, as SAX may split it, and becomes a node when something else follows.
	private void flush() {
	    if (myText.length() > 0) {
		String text = myText.toString();
		myText.setLength(0);
		append(myCDATA ? (Node)myDocument.createCDATASection(text) : myDocument.createTextNode(text));
	    }
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) {
	    flush();
	    Element e = myDocument.createElement(qName);
	    // The attributes are set first, so that a child order places the element by its key.
	    for (int i = 0; i < attributes.getLength(); ++i)
		e.setAttribute(attributes.getQName(i), attributes.getValue(i));
	    if (myElement == null)
		myElement = e;
	    append(e);
	    myOpen.add(e);
	}

	public void endElement(String uri, String localName, String qName) {
	    flush();
	    myOpen.remove(myOpen.size() - 1);
	}

	public void characters(char[] ch, int start, int length) {
	    if (current() != null)
		myText.append(ch, start, length);
	}

	public void ignorableWhitespace(char[] ch, int start, int length) {
	    characters(ch, start, length);
	}

	public void processingInstruction(String target, String data) {
	    if (myInDTD)
		return;
	    flush();
	    append(myDocument.createProcessingInstruction(target, data));
	}

	public void comment(char[] ch, int start, int length) {
	    if (myInDTD)
		return;
	    flush();
	    append(myDocument.createComment(new String(ch, start, length)));
	}

	public void startCDATA() {
	    flush();
	    myCDATA = true;
	}

	public void endCDATA() {
	    flush();
	    myCDATA = false;
	}

	// Only the external DTD subset is followed; entities in content are expanded as text.
	public void startEntity(String name) {
	    if (name.equals("[dtd]"))
		++myExternal;
	}

	public void endEntity(String name) {
	    if (name.equals("[dtd]"))
		--myExternal;
	}

	public void startDTD(String name, String publicId, String systemId) {
	    myInDTD = true;
	    if (!myOnlyElement)
		myDoctype = (DocumentType)myDocument.createDocumentType(name, publicId, systemId, null);
	}

	public void endDTD() {
	    myInDTD = false;
	    if (myDoctype != null) {
		if (mySubset.length() > 0)
		    myDoctype.setInternalSubset(mySubset.toString());
		append(myDoctype);
	    }
	}

	public void internalEntityDecl(String name, String value) {
	    if (myDoctype != null && !name.startsWith("%")) {
		org.w3c.dom.Entity entity = myDocument.createEntity(name);
		entity.appendChild(myDocument.createTextNode(value));
		myDoctype.setEntity(entity);
	    }
	}

	public void externalEntityDecl(String name, String publicId, String systemId) {
	    if (myDoctype != null && !name.startsWith("%"))
		myDoctype.setEntity(myDocument.createEntity(name, publicId, systemId, null));
	}

	public void unparsedEntityDecl(String name, String publicId, String systemId, String notation) {
	    if (myDoctype != null)
		myDoctype.setEntity(myDocument.createEntity(name, publicId, systemId, notation));
	}

	public void notationDecl(String name, String publicId, String systemId) {
	    if (myDoctype != null)
		myDoctype.setNotation(myDocument.createNotation(name, publicId, systemId));
	}

	public void elementDecl(String name, String model) {
	    if (myExternal == 0)
		newDecl().append("<!ELEMENT ").append(name).append(' ').append(model).append('>');
	}

	public void attributeDecl(String eName, String aName, String type, String mode, String value) {
	    if (myExternal == 0) {
		newDecl().append("<!ATTLIST ").append(eName).append(' ').append(aName).append(' ').append(type);
		if (mode != null)
		    mySubset.append(' ').append(mode);
		if (value != null)
		    mySubset.append(" \"").append(value).append('"');
		mySubset.append('>');
	    }
	}

	// The declarations are kept one a line.
	private StringBuffer newDecl() {
	    return mySubset.length() > 0 ? mySubset.append('\n') : mySubset;
	}

	// Errors that the parser may go on from are errors still.
	public void error(SAXParseException e) throws SAXException {
	    throw e;
	}
    }
}
