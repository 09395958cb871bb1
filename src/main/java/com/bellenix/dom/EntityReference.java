/*
 * Entity reference node type that adds this DOM's document order and grouped listeners.
 */
package com.bellenix.dom;

public interface EntityReference extends org.w3c.dom.EntityReference, Node {
}
