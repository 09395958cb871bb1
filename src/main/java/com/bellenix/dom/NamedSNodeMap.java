package com.bellenix.dom;

/**
 * Read-only map of shared nodes, by name or index.
 */
public interface NamedSNodeMap {

    int getLength();

    SNode getNamedItem(String name);

    SNode item(int index);
}
