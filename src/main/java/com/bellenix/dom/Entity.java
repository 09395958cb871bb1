/*
 * Entity node type that is also read through a shared read-only view.
 */
package com.bellenix.dom;

public interface Entity extends org.w3c.dom.Entity, Node, SEntity {
}
