/*
 * Serializes a DOM document to XML text. writeDocument writes each document-level child followed
 * by a newline, then flushes. write dispatches on node type and recurses through element children.
 * writeDoctype builds the DOCTYPE declaration, and its internal subset, from the doctype's
 * entities, notations and stored subset text. externalId and escape format identifiers and
 * character data for both. Node types the switch does not list, such as attributes and document
 * fragments, produce no output.
 */
package com.bellenix.xml;

import java.io.IOException;

import org.w3c.dom.DocumentType;
import org.w3c.dom.Entity;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Notation;

/**
 * Write a document as XML, as Parser reads it back: no whitespace is added within the document
 * element, and each node at document level ends a line. The options are not used.
 */
public class Writer {

    public static void writeDocument(org.w3c.dom.Document doc, java.io.Writer out, int options)
	throws IOException {
	for (Node child = doc.getFirstChild(); child != null; child = child.getNextSibling()) {
	    write(child, out);
	    // The newline goes only after document-level nodes. A PI, a doctype and a root element
	    // therefore give three lines, while element content gets no added whitespace.
	    out.write('\n');
	}
	// The writer is flushed but not closed, so the caller keeps ownership of the stream.
	out.flush();
    }

    private static void write(Node node, java.io.Writer out) throws IOException {
	switch (node.getNodeType()) {
	case Node.ELEMENT_NODE:
	    // Attribute values go through escape in attribute mode. The value a"b followed by a tab
	    // and c is written as a&quot;b&#9;c.
	    out.write('<' + node.getNodeName());
	    NamedNodeMap attributes = node.getAttributes();
	    for (int i = 0; i < attributes.getLength(); ++i) {
		Node a = attributes.item(i);
		out.write(' ' + a.getNodeName() + "=\"" + escape(a.getNodeValue(), true) + '"');
	    }
	    // A childless element becomes an empty-element tag, so br is written as <br/> and not
	    // <br></br>.
	    if (!node.hasChildNodes()) {
		out.write("/>");
		break;
	    }
	    out.write('>');
	    // Children are written back to back with nothing between them, so mixed content comes out
	    // exactly as stored.
	    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
		write(child, out);
	    out.write("</" + node.getNodeName() + '>');
	    break;
	case Node.TEXT_NODE:
	    out.write(escape(node.getNodeValue(), false));
	    break;
	case Node.CDATA_SECTION_NODE:
	    // CDATA and comment contents are written as they are, with no escaping.
	    out.write("<![CDATA[" + node.getNodeValue() + "]]>");
	    break;
	case Node.COMMENT_NODE:
	    out.write("<!--" + node.getNodeValue() + "-->");
	    break;
	case Node.PROCESSING_INSTRUCTION_NODE:
	    String data = node.getNodeValue();
	    // A PI with null or empty data is written as just <?target?>. Otherwise one space
	    // separates target and data: target xml with data version="1.0" gives <?xml
	    // version="1.0"?>.
	    out.write("<?" + node.getNodeName() + (data == null || data.length() == 0 ? "" : " " + data) + "?>");
	    break;
	case Node.ENTITY_REFERENCE_NODE:
	    // Only the reference is written, never the replacement children beneath it.
	    out.write('&' + node.getNodeName() + ';');
	    break;
	case Node.DOCUMENT_TYPE_NODE:
	    writeDoctype((DocumentType)node, out);
	    break;
	}
    }

    // The internal subset holds the entities, the notations and then the subset text.
    private static void writeDoctype(DocumentType doctype, java.io.Writer out) throws IOException {
	// externalId returns either text starting with a space or an empty string, so it can be
	// appended directly after the name.
	out.write("<!DOCTYPE " + doctype.getName() + externalId(doctype.getPublicId(), doctype.getSystemId()));
	StringBuffer subset = new StringBuffer();
	NamedNodeMap entities = doctype.getEntities();
	for (int i = 0; i < entities.getLength(); ++i) {
	    Entity e = (Entity)entities.item(i);
	    subset.append("<!ENTITY ").append(e.getNodeName());
	    // An internal entity's value joins its children's node values. For example, a&b "x" 50%
	    // becomes a&#38;b &#34;x&#34; 50&#37; inside the quotes.
	    if (e.getPublicId() == null && e.getSystemId() == null) {
		// The replacement text is kept as text; ampersand, quote and percent need a reference.
		StringBuffer value = new StringBuffer();
		for (Node child = e.getFirstChild(); child != null; child = child.getNextSibling())
		    value.append(child.getNodeValue());
		subset.append(" \"").append(value.toString().replace("&", "&#38;").replace("%", "&#37;").replace("\"", "&#34;")).append('"');
	    }
	    else {
		subset.append(externalId(e.getPublicId(), e.getSystemId()));
		// An external entity with a notation name is an unparsed entity, written with an NDATA
		// clause.
		if (e.getNotationName() != null)
		    subset.append(" NDATA ").append(e.getNotationName());
	    }
	    subset.append(">\n");
	}
	NamedNodeMap notations = doctype.getNotations();
	for (int i = 0; i < notations.getLength(); ++i) {
	    Notation n = (Notation)notations.item(i);
	    subset.append("<!NOTATION ").append(n.getNodeName());
	    // With a public id, the form is PUBLIC "pub" plus an optional system literal. Without one,
	    // it is SYSTEM, then the system literal if present.
	    if (n.getPublicId() != null)
		subset.append(" PUBLIC \"").append(n.getPublicId()).append('"');
	    else
		subset.append(" SYSTEM");
	    if (n.getSystemId() != null)
		subset.append(" \"").append(n.getSystemId()).append('"');
	    subset.append(">\n");
	}
	String internal = doctype.getInternalSubset();
	if (internal != null)
	    subset.append(internal);
	// The brackets appear only when something was collected. A doctype with no entities, notations
	// or subset text gives just <!DOCTYPE name id>.
	if (subset.length() > 0)
	    out.write(" [\n" + subset + "]");
	out.write('>');
    }

    private static String externalId(String publicId, String systemId) {
	// Whenever a public id is given, the PUBLIC form writes both the public and the system
	// literal.
	if (publicId != null)
	    return " PUBLIC \"" + publicId + "\" \"" + systemId + '"';
	if (systemId != null)
	    return " SYSTEM \"" + systemId + '"';
	return "";
    }

    private static String escape(String text, boolean attribute) {
	// The input length is only a starting capacity; escapes make the result grow past it.
	StringBuffer buffer = new StringBuffer(text.length());
	for (int i = 0; i < text.length(); ++i) {
	    char c = text.charAt(i);
	    switch (c) {
	    case '&': buffer.append("&amp;"); break;
	    case '<': buffer.append("&lt;"); break;
	    case '>': buffer.append("&gt;"); break;
	    case '"': buffer.append(attribute ? "&quot;" : "\""); break;
	    // In text, tab and newline stay literal and only CR becomes &#13;. In an attribute, all
	    // three become &#9;, &#10; and &#13;.
	    case '\t': case '\n': case '\r':
		// An attribute value keeps these only as references.
		buffer.append(attribute || c == '\r' ? "&#" + (int)c + ';' : String.valueOf(c));
		break;
	    default: buffer.append(c);
	    }
	}
	return buffer.toString();
    }
}
