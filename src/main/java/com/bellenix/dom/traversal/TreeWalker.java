package com.bellenix.dom.traversal;

public interface TreeWalker extends org.w3c.dom.traversal.TreeWalker {

    /** Print the traversal state to System.out, for debugging. */
    void printState();
}
