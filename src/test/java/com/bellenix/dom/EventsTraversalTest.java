/*
 * Checks event dispatch across the capture, at-target and bubble phases, stopPropagation and
 * preventDefault, and the NodeIterator and TreeWalker traversal classes. tree builds the same
 * small document for each test, and log produces listeners that record a name and the event phase
 * into a shared list. The expected lists encode listener order and phase. The traversal test
 * compares visited node names for whatToShow masks and filters that skip or reject.
 */
package com.bellenix.dom;

import static org.junit.jupiter.api.Assertions.*;

import com.bellenix.dom.events.EventGroup;
import com.bellenix.dom.imp.events.Event;
import com.bellenix.dom.imp.traversal.NodeIterator;
import com.bellenix.dom.imp.traversal.TreeWalker;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.traversal.NodeFilter;

/** Jobs 5 and 6: events, and traversal. */
class EventsTraversalTest {

    // <r><a><x/></a><!--c--><b/></r>
    static Document tree() {
        // No public id, system id or subset is given; a later test still reaches getDoctype, which
        // it casts before use.
        Document doc = (Document)DocumentTest.IMP.createXMLDocument("r", null, null, null);
        org.w3c.dom.Element r = doc.getDocumentElement();
        org.w3c.dom.Element a = doc.createElement("a");
        r.appendChild(a);
        a.appendChild(doc.createElement("x"));
        r.appendChild(doc.createComment("c"));
        r.appendChild(doc.createElement("b"));
        return doc;
    }

    static EventListener log(List<String> log, String name) {
        // The phase number follows the DOM Events constants: 1 capturing, 2 at target, 3 bubbling.
        // An r listener at capture is logged as r1.
        return e -> log.add(name + ((com.bellenix.dom.events.Event)e).getEventPhase());
    }

    @Test
    void listenersRunInCaptureTargetAndBubblePhases() {
        Document doc = tree();
        Node r = (Node)doc.getDocumentElement();
        Node a = (Node)r.getFirstChild();
        Node x = (Node)a.getFirstChild();
        List<String> log = new ArrayList<>();
        // An empty anonymous group; only its identity matters when adding and removing.
        EventGroup group = new EventGroup() {};
        EventListener inGroup = log(log, "g");
        r.addEventListener("ping", log(log, "r"), true);
        a.addEventListener("ping", log(log, "a"), false);
        x.addEventListener("ping", log(log, "x"), false);
        x.addEventListener("ping", inGroup, false, group);
        // The same listener counts separately with and without the group, which brings the total
        // to five.
        x.addEventListener("ping", inGroup, false);
        assertEquals(5, doc.getTotalListenerCount());

        assertTrue(x.dispatchEvent(new Event("ping", true, true)));
        // r runs at capture because it was added for capture, and x's three listeners run at
        // target in the order added. a runs while bubbling, and r does not run again then.
        assertEquals(List.of("r1", "x2", "g2", "g2", "a3"), log);

        x.removeEventListener("ping", inGroup, false, group);
        // Removal must name the same group as the addition; after both removals, three listeners
        // remain.
        x.removeEventListener("ping", inGroup, false);
        assertEquals(3, doc.getTotalListenerCount());
        log.clear();
        // A non-bubbling event still runs r's capture listener and x's own listener, but a's
        // bubble listener never runs.
        x.dispatchEvent(new Event("ping", false, true));
        assertEquals(List.of("r1", "x2"), log);
    }

    @Test
    void stopPropagationAndPreventDefault() {
        Document doc = tree();
        Node r = (Node)doc.getDocumentElement();
        Node a = (Node)r.getFirstChild();
        List<String> log = new ArrayList<>();
        a.addEventListener("stop", e -> { e.stopPropagation(); e.preventDefault(); }, false);
        a.addEventListener("stop", log(log, "a"), false);
        r.addEventListener("stop", log(log, "r"), false);

        // preventDefault on a cancelable event makes dispatchEvent return false. stopPropagation
        // lets a's second listener run (a2) but keeps the event from r.
        assertFalse(a.dispatchEvent(new Event("stop", true, true)));
        assertEquals(List.of("a2"), log);
        // not cancelable: the default action stays
        assertTrue(a.dispatchEvent(new Event("stop", true, false)));
    }

    @Test
    void iteratorAndWalkerFollowWhatToShowAndFilter() {
        org.w3c.dom.Element r = tree().getDocumentElement();
        // With SHOW_ELEMENT and no filter, the comment is passed over and the order is r, a, x, b.
        NodeIterator it = new NodeIterator(r, NodeFilter.SHOW_ELEMENT, null, false);
        StringBuilder seen = new StringBuilder();
        for (org.w3c.dom.Node n; (n = it.nextNode()) != null; )
            seen.append(n.getNodeName());
        assertEquals("raxb", seen.toString());
        // After nextNode returns null, the first previousNode gives back b, the last node
        // returned, and the next one gives x.
        assertEquals("b", it.previousNode().getNodeName());
        assertEquals("x", it.previousNode().getNodeName());
        it.detach();
        assertNull(it.nextNode());

        // FILTER_REJECT drops a together with its subtree, so x is unreachable and r's first
        // visible child is the comment.
        NodeFilter rejectA = n -> n.getNodeName().equals("a") ? NodeFilter.FILTER_REJECT : NodeFilter.FILTER_ACCEPT;
        TreeWalker w = new TreeWalker(r, NodeFilter.SHOW_ALL, rejectA, false);
        assertEquals("#comment", w.firstChild().getNodeName());
        assertEquals("b", w.nextSibling().getNodeName());
        // b has no children and nothing follows it inside r, so nextNode returns null.
        assertNull(w.nextNode());
        assertEquals("#comment", w.previousNode().getNodeName());
        assertEquals("r", w.parentNode().getNodeName());
        assertNull(w.parentNode(), "the root's accepted parent lies outside the walker");

        // FILTER_SKIP hides only a; its child x takes its place among r's children, so x's next
        // sibling is b.
        NodeFilter skipA = n -> n.getNodeName().equals("a") ? NodeFilter.FILTER_SKIP : NodeFilter.FILTER_ACCEPT;
        w = new TreeWalker(r, NodeFilter.SHOW_ELEMENT, skipA, false);
        assertEquals("x", w.firstChild().getNodeName());
        assertEquals("b", w.nextSibling().getNodeName());
        assertEquals("x", w.previousSibling().getNodeName());
        assertEquals("r", w.parentNode().getNodeName());
        assertSame(r, w.getRoot());

        // an entity reference's children stay hidden when references are not expanded
        Document doc = (Document)r.getOwnerDocument();
        org.w3c.dom.Entity e = doc.createEntity("e");
        e.appendChild(doc.createTextNode("t"));
        ((DocumentType)doc.getDoctype()).setEntity(e);
        r.getLastChild().appendChild(doc.createEntityReference("e"));
        // Rooted at b, with references not expanded: the reference is an entity reference, not
        // shown under this mask, and its text child stays hidden, so b appears to have no
        // children.
        w = new TreeWalker(r.getLastChild(), NodeFilter.SHOW_ELEMENT | NodeFilter.SHOW_TEXT, null, false);
        assertNull(w.firstChild());
        assertNull(w.lastChild());
    }
}
