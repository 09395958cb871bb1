/*
 * Read-only view of a notation; it adds nothing to the node name.
 */
package com.bellenix.dom;

public interface SNotation extends SNode {
}
