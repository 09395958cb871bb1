/*
 * Tests the DOM implementation's feature queries and document factories. They also cover building
 * a document with a doctype, entities, notations, attributes and content, and the rules on what
 * may sit at document level. Every test reaches the implementation through the shared IMP.
 * assertRefused turns an expected DOMException into a check of its code. The last test also checks
 * DOMException codes for wrong tree operations, and that an unparsable rule string is rejected.
 */
package com.bellenix.dom;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;

/** Jobs 1 and 2: the implementation's features and factories, and building a document. */
class DocumentTest {

    /**
     * RulesTest, EventsTraversalTest and SharingTest reuse this same instance, so rules registered
     * through it by one class live on the object the others use.
     */
    static final DOMImplementation IMP = (DOMImplementation)com.bellenix.dom.imp.DOMImplementation.Implementation;

    /**
     * Fails if the call throws nothing or throws another exception type; otherwise compares the
     * DOMException code with the expected one.
     */
    static void assertRefused(short code, Executable insert) {
        assertEquals(code, assertThrows(DOMException.class, insert).code);
    }

    @Test
    void featuresAndDocumentCreation() {
        assertTrue(IMP.hasFeature("traversal", "2.0"));
        assertTrue(IMP.hasFeature("XML", ""));
        // traversal 2.0 is reported but Traversal 1.0 is not, and XML is accepted with an empty
        // version string.
        assertFalse(IMP.hasFeature("Traversal", "1.0"));
        assertSame(IMP, IMP.getFeature("Events", "2.0"));

        org.w3c.dom.DocumentType dt = IMP.createDocumentType("catalog", "-//X//DTD//EN", "catalog.dtd");
        org.w3c.dom.Document doc = IMP.createDocument(null, "catalog", dt);
        assertSame(dt, doc.getDoctype());
        assertSame(doc, dt.getOwnerDocument());
        assertEquals("catalog", doc.getDocumentElement().getTagName());
        // The doctype passed to createDocument is adopted by the new document and placed just
        // before the document element.
        assertSame(doc.getDocumentElement(), dt.getNextSibling());

        // The no-argument factory gives a document with no doctype and no root.
        assertFalse(IMP.createXMLDocument().hasChildNodes());
        // Takes name, public id, system id and internal subset; as asserted next, the subset is
        // stored with its surrounding spaces trimmed.
        org.w3c.dom.Document withSubset = IMP.createXMLDocument("note", null, "note.dtd", " <!ELEMENT note ANY> ");
        assertEquals("<!ELEMENT note ANY>", withSubset.getDoctype().getInternalSubset());
        assertEquals("note", withSubset.getDocumentElement().getNodeName());
    }

    @Test
    void buildDocumentWithDoctypeAndContent() {
        Document doc = (Document)IMP.createXMLDocument();
        // An xml PI is accepted here because it is the first child; the next test shows the same
        // PI refused after a comment.
        doc.appendChild(doc.createProcessingInstruction("xml", "version=\"1.0\""));
        DocumentType dt = (DocumentType)doc.createDocumentType("memo", null, null, null);
        dt.setEntity(doc.createEntity("logo", null, "logo.gif", "gif"));
        dt.setNotation(doc.createNotation("gif", null, "image/gif"));
        doc.appendChild(dt);
        doc.appendChild(doc.createComment("draft"));
        org.w3c.dom.Element memo = doc.createElement("memo");
        doc.appendChild(memo);
        memo.setAttribute("to", "all");
        // The attribute from is added with no value. item(0) is still from although to was set
        // first, so the map does not keep insertion order.
        memo.setAttributeNode(doc.createAttribute("from"));
        memo.appendChild(doc.createTextNode("Hi "));
        memo.appendChild(doc.createCDATASection("<b>"));

        // The four children are the PI, the doctype, the comment and memo.
        assertEquals(4, doc.getChildNodes().getLength());
        assertSame(memo, doc.getDocumentElement());
        NamedNodeMap attributes = memo.getAttributes();
        assertEquals("from", attributes.item(0).getNodeName());
        assertEquals("all", memo.getAttribute("to"));
        assertSame(memo, ((org.w3c.dom.Attr)attributes.getNamedItem("to")).getOwnerElement());
        assertEquals("<b>", ((org.w3c.dom.CharacterData)memo.getLastChild()).getData());
        assertEquals("gif", ((org.w3c.dom.Entity)dt.getEntities().getNamedItem("logo")).getNotationName());
        assertEquals("image/gif", ((org.w3c.dom.Notation)dt.getNotation("gif")).getSystemId());
        // A negative result means the doctype comes before memo in document order.
        assertTrue(((Node)dt).compareOrder(memo) < 0);

        memo.removeAttribute("to");
        assertFalse(memo.hasAttribute("to"));
        // A document holds one element, so a second memo is refused.
        assertRefused(DOMException.HIERARCHY_REQUEST_ERR, () -> doc.appendChild(doc.createElement("memo")));
    }

    @Test
    void documentRulesRefuseWrongInserts() {
        Document doc = (Document)IMP.createXMLDocument();
        org.w3c.dom.Comment c = doc.createComment("c");
        doc.appendChild(c);
        assertRefused(DOMException.HIERARCHY_REQUEST_ERR, () -> doc.appendChild(doc.createTextNode("t")));
        // Only the first child may be an xml PI; this one would follow the comment.
        assertRefused(DOMException.HIERARCHY_REQUEST_ERR, () -> doc.appendChild(doc.createProcessingInstruction("xml", "")));
        // An XML target is refused even though insertBefore c would make it the first child.
        assertRefused(DOMException.HIERARCHY_REQUEST_ERR, () -> doc.insertBefore(doc.createProcessingInstruction("XML", ""), c));
        org.w3c.dom.Element root = doc.createElement("a");
        doc.appendChild(root);
        org.w3c.dom.Comment last = (org.w3c.dom.Comment)doc.appendChild(doc.createComment("last"));
        // A doctype is refused after the root, both by insertion and by append.
        assertRefused(DOMException.HIERARCHY_REQUEST_ERR, () -> doc.insertBefore(doc.createDocumentType("a", null, null, null), last));
        assertRefused(DOMException.HIERARCHY_REQUEST_ERR, () -> doc.appendChild(doc.createDocumentType("a", null, null, null)));
        // A doctype named b is refused before the root a, while one named a is accepted on the
        // next line.
        assertRefused(DOMException.HIERARCHY_REQUEST_ERR, () -> doc.insertBefore(doc.createDocumentType("b", null, null, null), c));
        doc.insertBefore(doc.createDocumentType("a", null, null, null), c);
        // A second doctype is refused even though its name matches.
        assertRefused(DOMException.HIERARCHY_REQUEST_ERR, () -> doc.insertBefore(doc.createDocumentType("a", null, null, null), c));
        // the document element may be replaced by one of the same name
        doc.replaceChild(doc.createElement("a"), root);
        assertNotSame(root, doc.getDocumentElement());
    }

    @Test
    void treeErrors() {
        Document doc = (Document)IMP.createXMLDocument("t", null, null, "");
        org.w3c.dom.Element root = doc.getDocumentElement();
        org.w3c.dom.Text text = doc.createTextNode("x");
        assertRefused(DOMException.HIERARCHY_REQUEST_ERR, () -> text.appendChild(doc.createComment("c")));
        // text was never inserted under root, so using it as the reference node or removing it
        // gives NOT_FOUND_ERR.
        assertRefused(DOMException.NOT_FOUND_ERR, () -> root.insertBefore(doc.createComment("c"), text));
        assertRefused(DOMException.NOT_FOUND_ERR, () -> root.removeChild(text));
        assertRefused(DOMException.NOT_SUPPORTED_ERR, () -> root.setAttributeNS("urn:x", "x:a", "v"));
        // an entity reference is read-only, through to its children
        DocumentType dt = (DocumentType)doc.getDoctype();
        org.w3c.dom.Entity e = doc.createEntity("e");
        e.appendChild(doc.createTextNode("value"));
        dt.setEntity(e);
        org.w3c.dom.EntityReference ref = doc.createEntityReference("e");
        // The entity is set before the reference is created, and the reference shows the entity's
        // text as its child.
        assertEquals("value", ref.getFirstChild().getNodeValue());
        assertRefused(DOMException.NO_MODIFICATION_ALLOWED_ERR, () -> ref.getFirstChild().setNodeValue("other"));
        // A single-word rule string cannot be parsed as a ChildOrder rule.
        assertThrows(IllegalArgumentException.class, () -> IMP.registerRule("ChildOrder", "no-spaces"));
    }
}
