package com.bellenix.dom;

import com.bellenix.dom.events.EventGroup;

import org.w3c.dom.events.EventListener;

/**
 * A node of this DOM: an org.w3c.dom.Node and EventTarget that also tells document order and takes
 * listeners in groups.
 */
public interface Node extends org.w3c.dom.Node, org.w3c.dom.events.EventTarget {

    /**
     * Compare document order: negative if this node comes before other, zero if it is other (or
     * the two share no tree), positive if it comes after.
     */
    int compareOrder(org.w3c.dom.Node other);

    /** EventTarget.addEventListener, with the listener registered within a group (or null). */
    void addEventListener(String type, EventListener listener, boolean useCapture, EventGroup group);

    /** EventTarget.removeEventListener, for a listener registered within a group (or null). */
    void removeEventListener(String type, EventListener listener, boolean useCapture, EventGroup group);
}
