package com.bellenix.dom;

/**
 * Read-only view of a document type.
 */
public interface SDocumentType extends SNode {

    String getContent();

    SEntity getEntitySNode(String name);

    SNotation getNotationSNode(String name);

    NamedSNodeMap getSEntities();

    NamedSNodeMap getSNotations();
}
