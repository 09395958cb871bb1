package com.bellenix.dom.events;

import org.w3c.dom.Node;

/**
 * Event that also tells the node it has reached and whether a listener stopped it or prevented
 * its default action.
 */
public interface Event extends org.w3c.dom.events.Event {

    Node getCurrentNode();

    boolean getPreventDefault();

    boolean getStopPropagation();
}
