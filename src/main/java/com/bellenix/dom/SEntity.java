/*
 * Read-only view of an entity; it adds nothing to the node name.
 */
package com.bellenix.dom;

public interface SEntity extends SNode {
}
