/*
 * Tests that importNode and cloneNode give copies equal to the source but independent of it. It
 * also tests getDifferentChild and getDifferentAttribute, which locate where two elements differ.
 * list builds a detached list element whose items carry a sku attribute and a text child, and each
 * test compares lists built this way.
 */
package com.bellenix.dom;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Job 9: importNode and cloneNode over shared nodes, and differences between elements. */
class SharingTest {

    static org.w3c.dom.Element list(Document doc, String... skus) {
        org.w3c.dom.Element list = doc.createElement("list");
        for (String sku : skus) {
            org.w3c.dom.Element item = doc.createElement("item");
            item.setAttribute("sku", sku);
            item.appendChild(doc.createTextNode("text " + sku));
            list.appendChild(item);
        }
        return list;
    }

    @Test
    void importAndCloneShareEqualSubtrees() {
        Document d1 = (Document)DocumentTest.IMP.createXMLDocument();
        Document d2 = (Document)DocumentTest.IMP.createXMLDocument();
        org.w3c.dom.Element a = list(d1, "A", "B");
        org.w3c.dom.Element b = list(d2, "A", "B");
        // The lists belong to different documents and are still equal, so owner document is not
        // part of the comparison.
        assertTrue(a.isEqualNode(b));

        org.w3c.dom.Element imported = (org.w3c.dom.Element)d2.importNode(a, true);
        assertSame(d2, imported.getOwnerDocument());
        assertSame(d2, imported.getFirstChild().getOwnerDocument());
        assertTrue(imported.isEqualNode(a));
        // A shallow import copies the element without its children.
        assertFalse(d2.importNode(a, false).hasChildNodes());
        org.w3c.dom.Element clone = (org.w3c.dom.Element)a.cloneNode(true);
        assertTrue(clone.isEqualNode(a));

        // a change to a copy leaves the original as it was
        ((org.w3c.dom.Element)imported.getFirstChild()).setAttribute("sku", "Z");
        clone.getLastChild().getFirstChild().setNodeValue("changed");
        assertEquals("A", ((org.w3c.dom.Element)a.getFirstChild()).getAttribute("sku"));
        assertEquals("text B", a.getLastChild().getFirstChild().getNodeValue());
        assertFalse(imported.isEqualNode(a));
        // Importing a whole Document is refused; only the exception type is checked.
        assertThrows(org.w3c.dom.DOMException.class, () -> d2.importNode(d1, true));
    }

    @Test
    void differentChildAndAttribute() {
        Document doc = (Document)DocumentTest.IMP.createXMLDocument();
        Element a = (Element)list(doc, "A", "B", "C");
        Element b = (Element)list(doc, "A", "X", "C");
        // From index 0 on both sides, A,B,C against A,X,C first differ at index 1. From index 2, C
        // matches C, so the result is -1.
        assertEquals(1, a.getDifferentChild(0, b, 0));
        assertEquals(-1, a.getDifferentChild(2, b, 2));
        assertEquals(-1, a.getDifferentChild(0, (Element)a.cloneNode(true), 0));

        Element x = (Element)a.getFirstChild();
        Element y = (Element)b.getFirstChild();
        assertNull(x.getDifferentAttribute(null, y));
        y.setAttribute("price", "1");
        x.setAttribute("size", "2");
        // y has only price and x has only size. Starting from null the first difference reported
        // is price, and passing price continues to size.
        assertEquals("price", x.getDifferentAttribute(null, y));
        assertEquals("size", x.getDifferentAttribute("price", y));
    }
}
