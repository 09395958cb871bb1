/*
 * Tests parsing and writing XML through the document. Text is parsed from a reader, a file URL and
 * an element string, malformed text is mapped to ParseException, and written output is read back
 * and compared. A shared sample exercises the doctype's entities, notation and internal subset,
 * and every kind of content node the parser builds. The parse helper makes a fresh document for
 * each text, so results from separate documents are compared with isEqualNode.
 */
package com.bellenix.xml;

import static org.junit.jupiter.api.Assertions.*;

import com.bellenix.dom.Document;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.text.ParseException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Node;

/** Jobs 7 and 8: parsing and writing XML through the document. */
class ParserWriterTest {

    static final com.bellenix.dom.DOMImplementation IMP =
        (com.bellenix.dom.DOMImplementation)com.bellenix.dom.imp.DOMImplementation.Implementation;

    /**
     * The entity value holds character references that become quotes when parsed. The asserts
     * below expect only the ELEMENT and ATTLIST declarations in the internal subset, joined by a
     * newline.
     */
    static final String XML = "<!DOCTYPE memo [\n<!ENTITY who \"the &#34;team&#34;\">\n"
        + "<!NOTATION gif SYSTEM \"image/gif\">\n<!ELEMENT memo ANY>\n<!ATTLIST memo to CDATA #IMPLIED>]>\n"
        + "<?style plain?>\n<memo to=\"a &amp; b\">Hi &who;<![CDATA[<ok>]]><!--c--><p/>x &lt; y</memo>\n";

    static Document parse(String xml) throws ParseException {
        Document doc = (Document)IMP.createXMLDocument();
        doc.parseXML(new StringReader(xml), 0);
        return doc;
    }

    @Test
    void parseFromReaderUrlAndString(@TempDir File dir) throws Exception {
        Document doc = parse(XML);
        org.w3c.dom.DocumentType dt = doc.getDoctype();
        assertEquals("the \"team\"", dt.getEntities().getNamedItem("who").getFirstChild().getNodeValue());
        assertEquals("image/gif", ((org.w3c.dom.Notation)dt.getNotations().getNamedItem("gif")).getSystemId());
        assertEquals("<!ELEMENT memo ANY>\n<!ATTLIST memo to CDATA #IMPLIED>", dt.getInternalSubset());
        assertEquals("style", dt.getNextSibling().getNodeName());
        org.w3c.dom.Element memo = doc.getDocumentElement();
        assertEquals("a & b", memo.getAttribute("to"));
        StringBuilder kinds = new StringBuilder();
        for (Node n = memo.getFirstChild(); n != null; n = n.getNextSibling())
            kinds.append(n.getNodeType());
        // Child node types in order: 3 for text "Hi " plus the expanded entity, 4 for CDATA, 8 for
        // the comment, 1 for p, and 3 for "x < y".
        assertEquals("34813", kinds.toString());
        // The entity reference is expanded into the same text node as "Hi ", because the builder
        // gathers text until some other node follows.
        assertEquals("Hi the \"team\"", memo.getFirstChild().getNodeValue());

        File file = new File(dir, "memo.xml");
        Files.writeString(file.toPath(), XML);
        Document fromUrl = (Document)IMP.createXMLDocument();
        fromUrl.parseXML(file.toURI().toURL(), 0);
        // The same text read through a file URL must give an equal tree.
        assertTrue(fromUrl.isEqualNode(doc));

        org.w3c.dom.Element item = doc.parseXMLElement("<item sku='A1'><b/></item>", 0);
        assertEquals("A1", item.getAttribute("sku"));
        assertSame(doc, item.getOwnerDocument());
        // A single-element parse leaves the element owned by the document but without a parent.
        assertNull(item.getParentNode());
        assertEquals("b", item.getFirstChild().getNodeName());
    }

    @Test
    void malformedTextGivesParseException() {
        ParseException e = assertThrows(ParseException.class, () -> parse("<a>\n<b></a>"));
        assertEquals(2, e.getErrorOffset());
        Document doc = (Document)IMP.createXMLDocument();
        assertThrows(ParseException.class, () -> doc.parseXMLElement("<item sku='1>", 0));
        // Two top-level elements are not well-formed, so a single-element parse fails as well.
        assertThrows(ParseException.class, () -> doc.parseXMLElement("<a/><b/>", 0));
    }

    @Test
    void writtenDocumentReadsBackEqual() throws Exception {
        // The test relies on this document having both a memo element and a doctype, because an
        // entity is set on the doctype further down.
        Document doc = (Document)IMP.createXMLDocument("memo", null, null, null);
        org.w3c.dom.Element memo = doc.getDocumentElement();
        memo.setAttribute("note", "say \"hi\"\n<now> & then");
        memo.appendChild(doc.createTextNode("1 < 2 && \"3\" > 2"));
        memo.appendChild(doc.createCDATASection("<raw/>"));
        memo.appendChild(doc.createProcessingInstruction("pi", "data"));
        doc.insertBefore(doc.createComment(" top "), memo);
        StringWriter out = new StringWriter();
        doc.writeXML(out, 0);

        Document back = parse(out.toString());
        assertTrue(back.isEqualNode(doc), out.toString());
        assertEquals(memo.getAttribute("note"), back.getDocumentElement().getAttribute("note"));
        StringWriter again = new StringWriter();
        back.writeXML(again, 0);
        // Writing the read-back document must give the same text again, so the writer's output is
        // stable after one round.
        assertEquals(out.toString(), again.toString());
        parse(XML).writeXML(again = new StringWriter(), 0);
        assertTrue(parse(again.toString()).isEqualNode(parse(XML)), again.toString());

        // an entity's ampersand, built or parsed, survives write and read-back cycle after cycle
        org.w3c.dom.Entity dish = doc.createEntity("dish");
        dish.appendChild(doc.createTextNode("Fish & Chips"));
        ((com.bellenix.dom.DocumentType)doc.getDoctype()).setEntity(dish);
        // The parser expands the character reference once, so "&#38;#38;" leaves the literal text
        // "Bolt &#38; Co", as the assert below checks.
        Document firm = parse("<!DOCTYPE r [<!ENTITY firm \"Bolt &#38;#38; Co\">]><r/>");
        assertEquals("Fish & Chips", cycle(doc, "dish"));
        assertEquals("Bolt &#38; Co", cycle(firm, "firm"));
    }

    static String cycle(Document d, String entity) throws Exception {
        String text = d.getDoctype().getEntities().getNamedItem(entity).getFirstChild().getNodeValue();
        // Three write-and-parse rounds are run, each compared with the original entity text; the
        // written XML serves as the failure message.
        for (int i = 0; i < 3; i++) {
            StringWriter out = new StringWriter();
            d.writeXML(out, 0);
            d = parse(out.toString());
            assertEquals(text, d.getDoctype().getEntities().getNamedItem(entity).getFirstChild().getNodeValue(), out.toString());
        }
        return text;
    }
}
