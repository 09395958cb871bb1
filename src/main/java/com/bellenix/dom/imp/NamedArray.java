package com.bellenix.dom.imp;

/**
 * An Array with a name, used for the rule tables.
 */
class NamedArray extends Array {

    private String myName;

    /**
     * The name is interned, because rule names are compared with tag names by reference.
     */
    NamedArray(String name) {
	myName = name.intern();
    }

    String getName() {
	return myName;
    }
}
