package com.bellenix.dom.imp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The shared instances of one kind of node, by hash code. Instances are held weakly, so one that
 * no node uses any more is dropped.
 */
final class Registry {

    /**
     * A node that can be registered.
     */
    interface Candidate {

	/** A new shared copy of this node. */
	Object register();

	/** True if the registered other is equal to this node. */
	boolean isRegisteredAs(Object other);
    }

    private final HashMap myTable = new HashMap();

    /**
     * The registered instance equal to candidate, registering a copy of it if there is none.
     */
    synchronized Object lookup(int hashcode, Candidate candidate) {
	Integer key = Integer.valueOf(hashcode);
	ArrayList list = (ArrayList)myTable.get(key);
	if (list == null)
	    myTable.put(key, list = new ArrayList());
	for (int i = list.size() - 1; i >= 0; --i) {
	    Object registered = ((WeakReference)list.get(i)).get();
	    if (registered == null)
		list.remove(i);
	    else if (candidate.isRegisteredAs(registered))
		return registered;
	}
	Object registered = candidate.register();
	list.add(new WeakReference(registered));
	return registered;
    }
}
