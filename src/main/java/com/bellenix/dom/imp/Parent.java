package com.bellenix.dom.imp;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A named node with children: element, document, document type, entity, entity reference and
 * document fragment.
 */
abstract class Parent extends STree {

    private String myName;

    Parent(String name) {
	myName = name;
    }

    Parent(Parent clone, boolean deep) {
	super(clone, deep);
	myName = clone.myName;
    }

    public String getNodeName() {
	return myName;
    }

    protected SNode getSNode(int hashcode, Registry registry) {
	return super.getSNode(hashcode ^ myName.hashCode(), registry);
    }

    /**
     * Same name and same shared children.
     */
    boolean isRegisteredAs(Parent other) {
	return myName.equals(other.myName) && super.isRegisteredAs(other);
    }

    public boolean isRegisteredAs(Object other) {
	return isRegisteredAs((Parent)other);
    }

    /**
     * The descendant elements named name ("*" for all), in document order, as they are now.
     */
    public NodeList getElementsByTagName(String name) {
	final ArrayList list = new ArrayList();
	addElements(this, name, list);
	return new NodeList() {
	    public Node item(int index) {
		return (index >= 0 && index < list.size()) ? (Node)list.get(index) : null;
	    }
	    public int getLength() {
		return list.size();
	    }
	};
    }

    private static void addElements(Node node, String name, ArrayList list) {
	for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
	    if (child.getNodeType() == Node.ELEMENT_NODE) {
		if (name.equals("*") || name.equals(child.getNodeName()))
		    list.add(child);
		addElements(child, name, list);
	    }
    }

    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
	throw notSupported();
    }
}
