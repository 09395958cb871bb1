package com.bellenix.dom.imp;

import org.w3c.dom.Node;

/**
 * A named node map without namespaces: the attribute, entity and notation maps.
 */
abstract class NodeMap implements org.w3c.dom.NamedNodeMap {

    public Node getNamedItemNS(String namespaceURI, String localName) {
	throw SNode.notSupported();
    }

    public Node setNamedItemNS(Node arg) {
	throw SNode.notSupported();
    }

    public Node removeNamedItemNS(String namespaceURI, String localName) {
	throw SNode.notSupported();
    }
}
