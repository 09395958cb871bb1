package com.bellenix.dom.imp.events;

import com.bellenix.dom.events.EventGroup;

import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.events.EventListener;

/**
 * The listeners registered on one node, by event type. The owner document's total listener count
 * follows every registration added or removed.
 */
public class EventListenerHash {

    private Node myOwner;
    private HashMap myLists = new HashMap();
    private int mySize = 0;

    public EventListenerHash(Node owner) {
	myOwner = owner;
    }

    /**
     * Register listener; a registration that is already there is not added again.
     */
    public void put(String type, EventListener listener, boolean useCapture, EventGroup group) {
	EventListenerList list = (EventListenerList)myLists.get(type);
	if (list == null)
	    myLists.put(type, list = new EventListenerList());
	if (list.indexOf(listener, useCapture, group) < 0) {
	    list.add(listener, useCapture, group);
	    ++mySize;
	    com.bellenix.dom.Document doc = getDocument();
	    if (doc != null)
		doc.incTotalListenerCount();
	}
    }

    public boolean contains(String type, EventListener listener, boolean useCapture, EventGroup group) {
	EventListenerList list = (EventListenerList)myLists.get(type);
	return list != null && list.indexOf(listener, useCapture, group) >= 0;
    }

    public void remove(String type, EventListener listener, boolean useCapture, EventGroup group) {
	EventListenerList list = (EventListenerList)myLists.get(type);
	int i = list == null ? -1 : list.indexOf(listener, useCapture, group);
	if (i >= 0) {
	    list.remove(i);
	    if (list.size() == 0)
		myLists.remove(type);
	    --mySize;
	    com.bellenix.dom.Document doc = getDocument();
	    if (doc != null)
		doc.decTotalListenerCount();
	}
    }

    /**
     * The number of registrations, of all types.
     */
    public int size() {
	return mySize;
    }

    /**
     * The listeners for type, or null if there are none.
     */
    public EventListenerList getEventListenerList(String type) {
	return (EventListenerList)myLists.get(type);
    }

    // The owner's document, or the owner itself if it is the document.
    private com.bellenix.dom.Document getDocument() {
	Node doc = myOwner.getOwnerDocument();
	if (doc == null)
	    doc = myOwner;
	return doc instanceof com.bellenix.dom.Document ? (com.bellenix.dom.Document)doc : null;
    }
}
