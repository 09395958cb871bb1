/*
 * Keeps one node's registrations for one event type in insertion order. A registration is the
 * triple of listener, capture flag and group, matched by identity. The list itself allows
 * duplicates; EventListenerHash calls indexOf before add to keep them out.
 */
package com.bellenix.dom.imp.events;

import com.bellenix.dom.events.EventGroup;

import java.util.ArrayList;

import org.w3c.dom.events.EventListener;

/**
 * The listeners registered on one node for one event type, in the order they were added.
 */
public class EventListenerList {

    /**
     * One registration.
     */
    public static class Entry {
	public final EventListener listener;
	public final boolean useCapture;
	public final EventGroup group;

	Entry(EventListener listener, boolean useCapture, EventGroup group) {
	    this.listener = listener;
	    this.useCapture = useCapture;
	    this.group = group;
	}
    }

    private ArrayList myEntries = new ArrayList();

    /**
     * A copy of the registrations.
     */
    public Entry[] getEntries() {
	// Returns a new array, so callers can iterate it while listeners are added or removed.
	return (Entry[])myEntries.toArray(new Entry[myEntries.size()]);
    }

    int size() {
	return myEntries.size();
    }

    int indexOf(EventListener listener, boolean useCapture, EventGroup group) {
	for (int i = 0; i < myEntries.size(); ++i) {
	    Entry e = (Entry)myEntries.get(i);
	    // Uses == for all three parts, so an equal but distinct listener or group counts as a
	    // different registration.
	    if (e.listener == listener && e.useCapture == useCapture && e.group == group)
		return i;
	}
	return -1;
    }

    void add(EventListener listener, boolean useCapture, EventGroup group) {
	myEntries.add(new Entry(listener, useCapture, group));
    }

    void remove(int index) {
	myEntries.remove(index);
    }
}
