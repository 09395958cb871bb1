package com.bellenix.dom.imp;

import java.util.ArrayList;

/**
 * A growable array of objects; get answers null past the end.
 */
class Array {

    private ArrayList myItems = new ArrayList();

    Object get(int index) {
	return (index >= 0 && index < myItems.size()) ? myItems.get(index) : null;
    }

    /**
     * Set the entry at index, growing the array with nulls as needed.
     */
    void set(int index, Object value) {
	while (myItems.size() <= index)
	    myItems.add(null);
	myItems.set(index, value);
    }

    void insert(int index, Object value) {
	myItems.add(index, value);
    }

    /**
     * The highest index in use, or -1 if the array is empty.
     */
    int getMaximum() {
	return myItems.size() - 1;
    }

    /**
     * Binary search among entries that are NamedArrays sorted by name.
     *
     * @return The index of the entry named name, or ~index of the place it would go.
     */
    int findIndex(String name) {
	int low = 0;
	int high = myItems.size() - 1;
	while (low <= high) {
	    int middle = (low + high) >>> 1;
	    int c = ((NamedArray)myItems.get(middle)).getName().compareTo(name);
	    if (c < 0)
		low = middle + 1;
	    else if (c > 0)
		high = middle - 1;
	    else
		return middle;
	}
	return ~low;
    }
}
