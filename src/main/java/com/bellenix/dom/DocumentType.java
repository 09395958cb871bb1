package com.bellenix.dom;

/**
 * Document type whose entities, notations and internal subset can be edited.
 */
public interface DocumentType extends org.w3c.dom.DocumentType, Node, SDocumentType {

    org.w3c.dom.Entity getEntity(String name);

    org.w3c.dom.Notation getNotation(String name);

    org.w3c.dom.Entity removeEntity(org.w3c.dom.Entity node);

    org.w3c.dom.Notation removeNotation(org.w3c.dom.Notation node);

    void setContent(String arg);

    /** Add or replace an entity by name; returns the one replaced, or null. */
    org.w3c.dom.Entity setEntity(org.w3c.dom.Entity node);

    void setInternalSubset(String internalSubset);

    /** Add or replace a notation by name; returns the one replaced, or null. */
    org.w3c.dom.Notation setNotation(org.w3c.dom.Notation node);
}
