package com.bellenix.dom.traversal;

public interface NodeIterator extends org.w3c.dom.traversal.NodeIterator {

    /** Print the traversal state to System.out, for debugging. */
    void printState();
}
