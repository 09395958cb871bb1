package com.bellenix.dom;

/**
 * Read-only view of an attribute.
 */
public interface SAttr extends SNode {
}
