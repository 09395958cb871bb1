package com.bellenix.dom;

/**
 * Read-only view of a node that may be shared between documents.
 */
public interface SNode {

    String getNodeName();
}
