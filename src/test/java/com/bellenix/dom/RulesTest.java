/*
 * Registers ChildOrder and Reference rules once on the shared implementation. The tests then check
 * that children are kept sorted by their key attributes, that keys can be looked up and bounded,
 * and that a reference attribute resolves through an ancestor's ordered children. The helper add
 * sets attributes before appending, so each child is placed by its keys on insertion. attributes
 * reads one attribute from every child in order as a space-joined string for comparison.
 */
package com.bellenix.dom;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 3 and 4: child order and reference rules. */
class RulesTest {

    static final DOMImplementation IMP = DocumentTest.IMP;

    @BeforeAll
    static void registerRules() {
        // As the assertions show, # marks a numeric key: $9.50 sorts between 9 and 10. Keys
        // without # compare as text, and several keys form one compound key.
        IMP.registerRule("ChildOrder", "shop list item #@price");
        IMP.registerRule("ChildOrder", "shop box part #@size @code");
        IMP.registerRule("ChildOrder", "cat catalog item @sku");
        IMP.registerRule("ChildOrder", "catalog people person @last @first");
        // The product attribute of related, under the cat document, is looked up among catalog's
        // children, which are ordered by sku.
        IMP.registerRule("Reference", "cat related product catalog @product");
    }

    /**
     * Attributes come in name and value pairs, so an odd count would run past the array. They are
     * set before appendChild so the new child already carries its key.
     */
    static Element add(Document doc, org.w3c.dom.Node parent, String tag, String... attributes) {
        Element e = (Element)doc.createElement(tag);
        for (int i = 0; i < attributes.length; i += 2)
            e.setAttribute(attributes[i], attributes[i + 1]);
        parent.appendChild(e);
        return e;
    }

    /**
     * Every child is cast to Element, so this is only used on lists without text or comment
     * children.
     */
    static String attributes(org.w3c.dom.Node parent, String name) {
        StringBuilder b = new StringBuilder();
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            b.append(((org.w3c.dom.Element)n).getAttribute(name)).append(' ');
        return b.toString().trim();
    }

    @Test
    void childOrderKeepsChildrenSortedByKey() {
        Document doc = (Document)IMP.createXMLDocument("shop", null, null, null);
        Element list = add(doc, doc.getDocumentElement(), "list");
        // Inserted as 10, 9, $9.50, 11, yet read back in key order.
        for (String price : new String[] {"10", "9", "$9.50", "11"})
            add(doc, list, "item", "price", price);
        assertEquals("9 $9.50 10 11", attributes(list, "price"));

        assertEquals("10", ((Element)list.getChild("#10", 0, true)).getAttribute("price"));
        // With -1 the nearest child below 9.75 is returned. The exact lookup for 10.5 finds none,
        // while the two-argument form gives the next one above, 11.
        assertEquals("$9.50", ((Element)list.getChild("#9.75", -1, false)).getAttribute("price"));
        assertNull(list.getChild("#10.5", 0, true));
        assertEquals("11", ((Element)list.getChild("#10.5", true)).getAttribute("price"));
        // Over prices 9, 9.50, 10, 11, true gives 2, the first index with key at least 10. false
        // gives 3, the index just past the keys equal to 10.
        assertEquals(2, list.getLimit("item", "price", new BigDecimal("10"), true));
        assertEquals(3, list.getLimit("item", "price", new BigDecimal("10"), false));
        assertTrue(list.hasChildOrder());
        // No rule names shop as the ordered parent, so the root has no child order.
        assertFalse(((Element)doc.getDocumentElement()).hasChildOrder());

        Element first = (Element)list.getFirstChild();
        assertArrayEquals(new String[] {"price"}, first.getKeyAttributes());
        assertTrue(first.isKeyAttribute("price"));
        assertFalse(first.isKeyAttribute("sku"));
        // a changed key moves the child
        first.setAttribute("price", "12");
        // The child that was first, priced 9, moves to the end with price 12.
        assertEquals("$9.50 10 11 12", attributes(list, "price"));
    }

    @Test
    void upperLimitFollowsEqualKeysWithMoreKeySlots() {
        Document doc = (Document)IMP.createXMLDocument("shop", null, null, null);
        Element box = add(doc, doc.getDocumentElement(), "box");
        add(doc, box, "part", "size", "5", "code", "b");
        add(doc, box, "part", "size", "7", "code", "a");
        add(doc, box, "part", "size", "5", "code", "a");
        add(doc, box, "part", "size", "3", "code", "z");
        // Sizes 3, 5, 5, 7 order the parts, and within size 5 code a comes before b.
        assertEquals("z a b a", attributes(box, "code"));
        assertEquals(1, box.getLimit("part", "size", new BigDecimal("5"), true));
        // Over sizes 3, 5, 5, 7, the lower limit for 5 is 1 and the upper limit is 3.
        assertEquals(3, box.getLimit("part", "size", new BigDecimal("5"), false));

        // two attributes make a two-part key
        doc = (Document)IMP.createXMLDocument("catalog", null, null, null);
        Element people = add(doc, doc.getDocumentElement(), "people");
        add(doc, people, "person", "last", "Smith", "first", "Mary");
        Element john = add(doc, people, "person", "last", "Smith", "first", "John");
        add(doc, people, "person", "last", "Jones", "first", "Zoe");
        assertEquals("Zoe John Mary", attributes(people, "first"));
        // A compound key is given as the attribute values joined by a space.
        assertSame(john, people.getChild("Smith John", 0, true));
    }

    @Test
    void referenceResolvesThroughAncestorsChildOrder() {
        Document doc = (Document)IMP.createXMLDocument("cat", null, null, null);
        Element catalog = add(doc, doc.getDocumentElement(), "catalog");
        // b2 is added before a1 but sorted after it by sku, and related is then placed inside b2.
        Element b2 = add(doc, catalog, "item", "sku", "B2");
        Element a1 = add(doc, catalog, "item", "sku", "A1");
        Element related = add(doc, b2, "related", "product", "A1");

        assertSame(a1, related.getReference("product"));
        assertSame(catalog, related.getReferenceParent("product"));
        assertArrayEquals(new String[] {"item"}, related.getReferenceTypes("product"));
        related.setAttribute("product", "C3");
        // C3 matches no sku, and other has no Reference rule, so both lookups return null.
        assertNull(related.getReference("product"));
        assertNull(related.getReference("other"));
    }
}
