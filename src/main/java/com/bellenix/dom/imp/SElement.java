package com.bellenix.dom.imp;

import com.bellenix.dom.NamedSNodeMap;
import com.bellenix.dom.SAttr;

import java.math.BigDecimal;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
Element is implementation private; represents the pimpl class for Element.

@see com.bellenix.dom.imp.Element
*/

class SElement extends Parent implements com.bellenix.dom.SElement {

/**
The CVS version ID for the latest class file check-in:	${Id}.
*/
    public static final String CVSVersion = "$Id: Element.java,v 1.2 2000/02/04 17:40:06 devuser Exp $";

//*	Attributes. */
    private SAttrList myAttributes = null;

//-------------------------------------------------------------------------------------
//	MAGIC COMPARISON STRINGS FOR CHILD ORDERING
//-------------------------------------------------------------------------------------

    static final String Begin = "\u0000";

    static final String End = "\uFFFF";

    /**
     * Type tags are compared by reference in ChildOrderKey.compareTo, so every entry must hold one
     * of these constants and not an equal string. When two tags differ, their text order decides
     * the result.
     */
    static final String Undefined = "Undefined";

    static final String StringLiteral = "StringLiteral";

    static final String StringAttribute = "StringAttribute";

    static final String NumberLiteral = "NumberLiteral";

    static final String NumberAttribute = "NumberAttribute";

//--------------------------------------------------------------------------------
//	SElement CLASS
//--------------------------------------------------------------------------------

/**
Register an Element shared instance.  This constructor is a preamble to SElement.register.

@param clone	The shared prototype to copy.
@param deep	True for a deep copy.
*/
    SElement (SElement clone, boolean deep) {
	super(clone, deep);
	// Only a non-empty list is carried over, in its shared form. An empty list becomes null,
	// matching how isRegisteredAs treats it.
	SAttrList attributes = clone.myAttributes;
	if (attributes != null && attributes.hasChildNodes())
	    myAttributes = (SAttrList)attributes.getSNode();
    }

/**
Create a new Element instance with a given name.

@param name	The Element name.
*/
    SElement (String name) {
	super(name);
    }

//--------------------------------------------------------------------------------
//	METHODS INHERITED FROM Parent
//--------------------------------------------------------------------------------
    SNode cloneNode (org.w3c.dom.Document doc, boolean deep) {
	// The clone is a new Element owned by doc, built over this element's shared instance.
	return new Element((SElement)getSNode(), deep, doc);
    }

    public int compareKey (SNode node, Object key) {
	// ChildOrderKey.compareTo orders the key against the node. The sign is flipped so the result
	// orders the node against the key.
	return - ((ChildOrderKey)key).compareTo(node);
    }

//--------------------------------------------------------------------------------
//	org.w3c.dom.Element METHODS
//--------------------------------------------------------------------------------
/**
Get an attribute value by name.

@param name	The name of an attribute.

@return The attribute value; or null if there is no such attribute.
*/
    public String getAttribute (String name) {
    // Search the attributes list for a child with the given name.
	if (myAttributes != null) {
	    // This reads the list without unsharing it.
	    SNode node = myAttributes.findSNode(name, true, false);

	    if (node != null)
		return node.getNodeValue();
	}

    // Unspecified value.
	return null;
    }

/**
@see org.w3c.dom.Element
*/
    public Attr getAttributeNode (String name) {
    // Note:  Unshare to support associativity of the global document registry;
    // the new version needs to register the node; the reference will be an improvement.

    // Search the attributes list for a child with the given name.
	if (myAttributes != null)
	    return (Attr)unshareAttributes().findNode(name, true, false);

    // No value for the given name.
	return null;
    }

/**
Get an attribute edit interface by name, without unsharing the attributes.

@param name	The name of an attribute.

@return The attribute; or null if there is no such attribute.
*/
    public SAttr getAttributeSNode (String name) {
    // Search the attributes list for a child with the given name.
	if (myAttributes != null)
	    return (SAttr)myAttributes.findSNode(name, true, false);

    // No value for the given name.
	return null;
    }

/**
@see org.w3c.dom.Element
*/
    public NamedNodeMap getAttributes () {
    // Return a map of the attributes list.
    // Note:  Changes to the attribute list will be accurately reflected in the Map interface.

	return new NodeMap () {

	// Implementation of NamedNodeMap interface.

	// Number of attributes.
	    public int getLength () {
	    // Short-cut:  Zero length if no attributes.
		if (myAttributes != null)
		    return myAttributes.getChildCount();
		return 0;
	    }

	// Fetch first occurrence by name.
	    public Node getNamedItem (String name) {
		// Unlike the map from getSAttributes, lookups through this map unshare the attribute list.
		return getAttributeNode(name);
	    }

	// Fetch by index.
	    public Node item (int index) {
	    // Short-cut:  Nothing if no attributes.
		if (myAttributes != null && index >= 0 && index < myAttributes.getChildCount())
		    return unshareAttributes().getNodeAt(index);
		return null;
	    }

	// Remove the first occurrence by name.
	    public Node removeNamedItem (String name) {
		Attr attr = getAttributeNode(name);
		if (attr != null)
		    return removeAttributeNode(attr);
		else
		    return null;
	    }

	// Add a node; effectively a replace.
	    public Node setNamedItem (Node arg) {
		// Any node that is not an Attribute throws ClassCastException.
		return setAttributeNode((Attribute)arg);
	    }
	};
    }

/**
Get the first attribute by name in which another attribute is different.

@param last	The previous different attribute; or null if this is the first.
@param other	The other Element to compare against.
*/
    public String getDifferentAttribute (String last, org.w3c.dom.Element other) {
	SAttrList list = myAttributes;
	SAttrList otherList = ((SElement)other).myAttributes;

	int index, otherIndex;

	if (list != null) {
	    // Differences are sought between the shared instances of the two lists.
	    list = (SAttrList)list.getSNode();
	    if (last != null) {
		// A negative result is read as the complement of the insertion point, so -3 resumes at
		// index 2. A match resumes just after last.
		index = list.findIndex(last, true, false);
		if (index < 0)
		    index = ~index;
		else
		    ++index;
	    }
	    else
		index = 0;
	}
	else
	    index = 0;

	if (otherList != null) {
	    otherList = (SAttrList)otherList.getSNode();
	    if (last != null) {
		otherIndex = otherList.findIndex(last, true, false);
		if (otherIndex < 0)
		    otherIndex = ~otherIndex;
		else
		    ++otherIndex;
	    }
	    else
		otherIndex = 0;
	}
	else
	    otherIndex = 0;

	if (list != null && otherList != null) {
	    int diff = list.getNextDifference(index, otherList, otherIndex);
	    // A negative result means no further difference, so there is nothing left to report.
	    if (diff < 0)
		return null;
	    // Move otherIndex forward by as much as index moved, so the two lists stay aligned. For
	    // example, with index 1, otherIndex 1 and diff 3, otherIndex becomes 3.
	    otherIndex += diff - index;
	    index = diff;
	}

	String name = null;
	if (list != null && index < list.getChildCount()) {
	    SNode node = list.getSNodeAt(index);
	    name = node.getNodeName();
	}

	String otherName = null;
	if (otherList != null && otherIndex < otherList.getChildCount()) {
	    SNode node = otherList.getSNodeAt(otherIndex);
	    otherName = node.getNodeName();
	}

	// Return whichever name sorts first. The result is null only when both lists are past their
	// end.
	if (otherName == null)
	    return name;
	else if (name == null)
	    return otherName;
	else if (name.compareTo(otherName) <= 0)
	    return name;
	else
	    return otherName;
    }

/**
Find the next difference between children of two elements.

@param next	The index of a child in this element to continue from (or 0).
@param other	A second element to compare.
@param othernext	The index of a child in the second element to continue from (or 0).

@return The index of the first child in this element that is either different in the second element or not present; -1 otherwise.
*/
    public int getDifferentChild (int next, org.w3c.dom.Element other, int othernext) {
	return ((STree)getSNode()).getNextDifference(next, (STree)((SNode)other).getSNode(), othernext);
    }

/**
Get this node type; always `Node.ELEMENT_NODE'.
*/
    public short getNodeType () {
	return Node.ELEMENT_NODE;
    }

/**
Get a map of all of the SAttr instances for this element.

@return A NamedSNodeMap containing SAttr instances.
*/
    public NamedSNodeMap getSAttributes () {
	return new NamedSNodeMap () {

    // Implementation of NamedSNodeMap interface.

    // Number of attributes.
	    public int getLength () {
	    // Short-cut:  Zero length if no attributes.
		if (myAttributes != null)
		    return myAttributes.getChildCount();
		return 0;
	    }

    // Fetch by name.
	    public com.bellenix.dom.SNode getNamedItem (String name) {
		return getAttributeSNode(name);
	    }

    // Fetch by index.
	    public com.bellenix.dom.SNode item (int index) {
	    // Short-cut:  Nothing if no attributes.
		if (myAttributes != null && index >= 0 && index < myAttributes.getChildCount())
		    return myAttributes.getSNodeAt(index);
		return null;
	    }
	};
    }

//	Get a shared instance for this object.
    protected SNode getSNode (int hashcode, Registry registry) {
    // Check for attributes.
	if (myAttributes != null && myAttributes.hasChildNodes())
	    hashcode ^= System.identityHashCode(myAttributes.getSNode());

    // Invoke inherited method.
	return super.getSNode(hashcode, registry);
    }

/**
Get the tag name; always same as the node name.

@return The Element tag name.
*/
    public String getTagName () {
	return getNodeName();
    }

//	Internal comparator for node registration.
    boolean isRegisteredAs (SElement other) {
    // Check for an attributes registration; otherwise, same registration.
	if (super.isRegisteredAs(other)) {
	// Acquire instances used for reference; return true if equivalent.
	    SNode attributes = myAttributes;
	    SNode otherAttributes = other.myAttributes;
	    // An empty list counts as none. other's list is compared as stored, which for a copy made
	    // by the registering constructor is the shared list or null.
	    if (attributes != null)
		if (attributes.hasChildNodes())
		    attributes = attributes.getSNode();
		else
		    attributes = null;
	    return attributes == otherAttributes;
	}
	return false;
    }

//	Internal comparator for node registration, for method overloading.
    public boolean isRegisteredAs (Object other) {
	// Any argument that is not an SElement throws ClassCastException.
	return isRegisteredAs((SElement)other);
    }

//	Utility to parse a child order specification.
    static void parseChildOrder (Array array, String rule) {
	// Type and value pairs are written to consecutive slots. A token that starts with @ names an
	// attribute, # marks it numeric, and # may come before @. For example, "abc @x" gives
	// StringLiteral, "abc", StringAttribute, "x".
	int pos = 0;
	int index = 0;
	int length = rule.length();
	boolean isNumber = false;

    // Expect an initial value type or attribute selector; initial character determines key.
	while (pos < length) {
	    // A backslash inside a literal is dropped, so a\b yields ab.
	    char c = rule.charAt(pos);
	    if (c == '#') {
		isNumber = true;
		++pos;
		continue;
	    }
	    else if (c == '@')
	    // Advance past token.
		++pos;
	    else {
	    // Track escape sequences.

	    // Parse up to qualifying end to token.
		StringBuffer buffer = null;
		int start = pos;
		while (pos < length) {
		    c = rule.charAt(pos);
		    switch (c) {

		    default:
			++pos;
			continue;

		    case '\\':
		    // Skip the slash.
			if (pos < length) {
			// Flush previous portion.
			    if (pos > start) {
				if (buffer == null)
				    buffer = new StringBuffer();
				buffer.append(rule.substring(start, pos));
			    }
			// Mark start to one beyond the slash.
			    ++pos;
			    start = pos;
			}
			continue;

		    case ' ':
			break;
		    }
		    break;
		}

	    // Note literal type.
		if (isNumber)
		    array.set(index++, NumberLiteral);
		else
		    array.set(index++, StringLiteral);

	    // Handle substring, direct or composed.
		if (buffer != null) {
		    buffer.append(rule.substring(start, pos));
		    // If a numeric token cannot be parsed by BigDecimal after stripCurrency,
		    // NumberFormatException propagates out of this method.
		    if (isNumber)
		    // Strip currency symbol before parsing.
			array.set(index++, new java.math.BigDecimal(stripCurrency(buffer.toString())));
		    else
			array.set(index++, buffer.toString());
		}
		else if (isNumber)
		// Strip currency symbol before parsing.
		    array.set(index++, new java.math.BigDecimal(stripCurrency(rule.substring(start, pos))));
		else
		    array.set(index++, rule.substring(start, pos));
		// Step past the space that ended the literal.
		++pos;
		// The # marker applies only to the token it prefixes.
		isNumber = false;
		continue;
	    }

	// Parse up to white space.
	    int start = pos;
	    // An attribute name runs to the next space or to the end of the rule.
	    pos = rule.indexOf(' ', start);
	    if (pos == -1)
		pos = rule.length();

	// Note attribute.
	    if (isNumber)
		array.set(index++, NumberAttribute);
	    else
		array.set(index++, StringAttribute);

	// Load the attribute name.
	    array.set(index++, rule.substring(start, pos));
	    // Step past the space that ended the name.
	    ++pos;
	    isNumber = false;
	}
    }

/**
Register an Element shared instance.

@return A new shared copy of this element.
*/
    public Object register () {
	// The copy becomes the shared instance, and its constructor swaps the attribute list for its
	// shared form.
	return new SElement(this, true);
    }

/**
Remove an attribute by name.

@param name	The name of an attribute.

@see org.w3c.dom.Element
*/

    public void removeAttribute (String name) {
	if (myAttributes != null) {

	// Find child with given name.
	    SNode old = unshareAttributes().findNode(name, true, false);
	// Delete it if found.
	    if (old != null) {
		// unshareAttributes has just replaced myAttributes, so the removal applies to this
		// element's own list.
		myAttributes.removeChild(old, false);
		reorderAttribute(name);
	    }
	}
    }

/**
@see org.w3c.dom.Element
*/
    public Attr removeAttributeNode (Attr node) {
	if (myAttributes != null) {
	    unshareAttributes().removeChild((SNode)node, false);
	    reorderAttribute(node.getNodeName());
	}
	return node;
    }

/**
Reorder an attribute in ordered lists containing same;
no effect here, for subclasses to override.

@param attrName	The attribute name to reorder.
*/
    void reorderAttribute (String attrName) {
    }

/**
@see org.w3c.dom.Element
*/
    public void setAttribute (String name, String value) {

	Attribute old = (Attribute)unshareAttributes().findNode(name, true, true);
	// With its last argument true, findNode may return the neighbour at the insertion point
	// instead of a match. The name check tells the two apart, and a new attribute goes before that
	// neighbour.
	if (old == null || !old.getNodeName().equals(name)) {
	    // The name is interned because setAttributeNode compares attribute names by reference.
	    Attribute newAttr = new Attribute(name.intern(), getOwnerDocument());
	    myAttributes.insertBefore(newAttr, old, false);
	// Use the new attribute to receive the value.
	    old = newAttr;
	}

	old.setNodeValue(value);
    }

/**
@see org.w3c.dom.Element
*/
    public Attr setAttributeNode (Attr node) {
    // Note:  Unshare to support associativity of the global document registry;
    // the new version needs to register the node; the reference will be an improvement.
	SNode old = unshareAttributes().findNode(node.getNodeName(), true, true);
	String name = node.getNodeName();
    // Replace it if found.
	if (old != null && old.getNodeName() == name) {
	    myAttributes.replaceChild((SNode)node, old, false);
	    reorderAttribute(name);
	    return (Attr)old;
	}
	else
	{
	    // Inserting before the neighbour that findNode returned keeps the list in name order; a
	    // null neighbour places the node at the end.
	    myAttributes.insertBefore((SNode)node, old, false);
	    reorderAttribute(name);
	    return null;
	}
    }

/**
@see org.w3c.dom.Element
*/
    public boolean hasAttribute (String name) {
	return getAttributeSNode(name) != null;
    }

//--------------------------------------------------------------------------------
//	org.w3c.dom.Element LEVEL 2 AND 3 METHODS; NAMESPACES, TYPES AND IDS ARE NOT SUPPORTED
//--------------------------------------------------------------------------------

    public String getAttributeNS (String namespaceURI, String localName) {
	throw notSupported();
    }

    public void setAttributeNS (String namespaceURI, String qualifiedName, String value) {
	throw notSupported();
    }

    public void removeAttributeNS (String namespaceURI, String localName) {
	throw notSupported();
    }

    public Attr getAttributeNodeNS (String namespaceURI, String localName) {
	throw notSupported();
    }

    public Attr setAttributeNodeNS (Attr newAttr) {
	throw notSupported();
    }

    public boolean hasAttributeNS (String namespaceURI, String localName) {
	throw notSupported();
    }

    public org.w3c.dom.TypeInfo getSchemaTypeInfo () {
	throw notSupported();
    }

    public void setIdAttribute (String name, boolean isId) {
	throw notSupported();
    }

    public void setIdAttributeNS (String namespaceURI, String localName, boolean isId) {
	throw notSupported();
    }

    public void setIdAttributeNode (Attr idAttr, boolean isId) {
	throw notSupported();
    }

//--------------------------------------------------------------------------------
//	PRIVATE METHODS
//--------------------------------------------------------------------------------

/**
Remove currency symbols (such as a leading $) from a number, for BigDecimal to parse.

@param value	A number, possibly with a currency symbol.
*/
    static String stripCurrency (String value) {
	StringBuffer buffer = new StringBuffer(value.length());
	for (int i = 0; i < value.length(); ++i)
	    if (Character.getType(value.charAt(i)) != Character.CURRENCY_SYMBOL)
		buffer.append(value.charAt(i));
	return buffer.toString().trim();
    }

/**
Unshare the list of attributes.

@return	The unshared set of attributes.
*/
    private SAttrList unshareAttributes () {
	// Only an Element may reach this with no list, because the new AttrList is given this instance
	// cast to Element.
	if (myAttributes == null)
	// Create a new list.
	    return myAttributes = new AttrList((Element)this);
	else
	    return myAttributes = (SAttrList)myAttributes.unshare(this);
    }

//--------------------------------------------------------------------------------
//	ChildOrderKey
//--------------------------------------------------------------------------------
/**
SElement.ChildOrderKey enables ordering, using a cascading set of actual values.  It compares itself against an SNode.
The cascading set may contain either strings or numbers, for which substitution can be performed using an attribute lookup;
the key is comprised of alternating type and value elements, as produced by parseChildOrder, with type from {StringLiteral,
StringAttribute, NumberLiteral, NumberAttribute}.

@see SElement#parseChildOrder
*/
    static class ChildOrderKey extends Array {

    // Key defined:  sorted collection.
	NamedArray myChildOrders;

    // Bias value: {(bias > 0) after, (bias == 0) this, (bias < 0) before}.
	int myBias = 0;

    // Length of the defined key entries.
	int myMax;

    // Every element needs a document reference.
	org.w3c.dom.Document myDocument;

//--------------------------------------------------------------------------------
//	ChildOrderKey CLASS
//--------------------------------------------------------------------------------
    	ChildOrderKey (org.w3c.dom.Document document, NamedArray childOrders, SElement element, Array childOrder) {
	    myDocument = document;
	    myChildOrders = childOrders;
	    // Attribute values are resolved once here. Later edits to the element's attributes do not
	    // change this key.
	    setKey(element.myAttributes, childOrder);
	}

    	ChildOrderKey (org.w3c.dom.Document document, NamedArray childOrders, SNode node) {
	    myDocument = document;
	    myChildOrders = childOrders;

	    // For a non-element, or a tag with no order, the key stays empty with myMax 0, and
	    // compareTo then sees only Undefined key entries.
	    if (node instanceof SElement) {
		int index = myChildOrders.findIndex(node.getNodeName());
		if (index >= 0) {
		    Array order = (Array)myChildOrders.get(index);

		    setKey(((SElement)node).myAttributes, order);
		}
	    }
	}

	ChildOrderKey (org.w3c.dom.Document document, NamedArray childOrders, String keys) {
	    myDocument = document;
	    myChildOrders = childOrders;
	    SElement.parseChildOrder(this, keys);
	    // myMax counts slots, and each pair takes two.
	    myMax = getMaximum() + 1;
	}

    // Before or after bias construction.
	ChildOrderKey (org.w3c.dom.Document document, NamedArray childOrders, String tag, String attribute, Object value, boolean begin) {
	    myDocument = document;
	    myChildOrders = childOrders;
	    int index = myChildOrders.findIndex(tag);
	    if (index >= 0) {
		Array order = (Array)myChildOrders.get(index);
		int len = order.getMaximum() + 1;
		myMax = len;
		String undefined;

	    // Bias is before.
		if (begin) {
		    // compareTo returns the bias when every entry ties, so this key sorts before (-1) or
		    // after (1) nodes equal to it.
		    myBias = -1;
		    undefined = SElement.Begin;
		}

	    // Bias is after.
		else {
		    myBias = 1;
		    undefined = SElement.End;
		}

		String type;
		if (value instanceof String)
		    type = SElement.StringLiteral;
		else if (value instanceof java.math.BigDecimal)
		    type = SElement.NumberLiteral;
		else {
		    // A value that is neither a String nor a BigDecimal is treated like an attribute that
		    // is not selected.
		    type = undefined;
		    value = "";
		}

		// index is reused as the slot counter. set(index++) together with the loop's ++index steps
		// two slots per pair.
		for (index = 0; index < len; ++index) {
		    Object entryType = order.get(index);
		    Object entryValue = order.get(index + 1);

		// Substitute the given value for the attribute; other attributes use begin or end.
		    if (entryType == SElement.StringAttribute || entryType == SElement.NumberAttribute) {
			if (attribute.equals(entryValue)) {
			    entryType = type;
			    entryValue = value;
			}

			else {
			    entryType = undefined;
			    entryValue = "";
			}
		    }
		    set(index++, entryType);
		    set(index, entryValue);
		}
	    }
	}

//--------------------------------------------------------------------------------
//	COMPARISON
//--------------------------------------------------------------------------------
	int compareTo (SNode o) {
	    Array childOrder = null;
	    SAttrList attributes = null;
	    SElement child = null;
	    if (o instanceof SElement) {
		child = (SElement)o;
		int index = myChildOrders.findIndex(child.getNodeName());
		if (index >= 0) {
		    // The order is found by the child's tag. An unknown tag leaves childOrder null, so the
		    // node reads as having no order.
		    childOrder = (NamedArray)myChildOrders.get(index);
		    attributes = child.myAttributes;
		}
	    }
	    for (int i = 0;;) {

		Object orderType = null;
		Object orderValue = null;

		if (childOrder != null) {
		    // A null from childOrder.get marks the end of the node's order.
		    orderType = childOrder.get(i);
		    orderValue = childOrder.get(i+1);
		}

		Object keyType;
		Object keyValue;
		// While the key lasts, a shorter node order reads as Undefined entries.
		if (i < myMax) {
	    	    if (orderType == null) {
			orderType = SElement.Undefined;
			orderValue = "";
		    }
		    keyType = get(i);
		    keyValue = get(i+1);
		}
		else {
		// The key is exhausted; if the node's order is too, the bias decides.
	    	    if (orderType == null)
			return myBias;
		    // Past the key's end, the key reads as Undefined entries for as long as the node's
		    // order continues.
		    keyType = SElement.Undefined;
		    keyValue = "";
		}
		i += 2;

	    // Compute from document value.
		if (orderType == SElement.NumberAttribute) {
		    if (attributes != null) {
			SNode attr = attributes.findSNode(orderValue, true, false);
			if (attr != null) {
			    String value = attr.getNodeValue();
			    // An attribute value that is not a number after stripCurrency is compared as a
			    // string instead.
			    try {
		    // Strip currency symbol before parsing.
				orderValue = new java.math.BigDecimal(stripCurrency(value));
				orderType = SElement.NumberLiteral;
			    }

		    // Substitute string.
			    catch (NumberFormatException e) {
				orderValue = value;
				orderType = SElement.StringLiteral;
			    }
			}
			else {
			    orderType = SElement.Undefined;
			    orderValue = "";
			}
		    }
		    else {
			orderType = SElement.Undefined;
			orderValue = "";
		    }
		}

	    // Compute from document value.
		else if (orderType == SElement.StringAttribute) {
		    if (attributes != null) {
			SNode attr = attributes.findSNode(orderValue, true, false);
			if (attr != null) {
			    orderType = SElement.StringLiteral;
			    orderValue = attr.getNodeValue();
			}
			else {
			    orderType = SElement.Undefined;
			    orderValue = "";
			}
		    }
		    else {
			orderType = SElement.Undefined;
			orderValue = "";
		    }
		}

		if (keyType != orderType) {
		    return keyType.toString().compareTo(orderType.toString());
		}

		if (orderType == SElement.NumberLiteral) {
		    // Both values are BigDecimal here, so 2.0 and 2.00 compare equal.
		    int comparison = ((java.math.BigDecimal)keyValue).compareTo((java.math.BigDecimal)orderValue);
		    if (comparison != 0)
			return comparison;
		}
		else {
		    int comparison = keyValue.toString().compareTo(orderValue.toString());
		    if (comparison != 0)
			return comparison;
		}
	    }
	}

//	Set the bias.
	void setBias (int bias) {
	    myBias = bias;
	}

//	Utility to initialize the comparator.
	void setKey (SAttrList attributes, Array childOrder) {
	    // Attribute entries are resolved to literals now, so compareTo only has to resolve
	    // attributes on the node side.
	    int len = childOrder.getMaximum() + 1;
	    myMax = len;

	    for (int i = 0; i < len; ++i) {
		Object entryType = childOrder.get(i);
		Object entryValue = childOrder.get(i + 1);

	    // Get or condition value.
		if (entryType == SElement.StringAttribute) {
		    SNode attr;
		    // A missing list or a missing attribute becomes Undefined with an empty value, the
		    // same as in compareTo.
		    if (attributes == null || (attr = attributes.findSNode(entryValue, true, false)) == null) {
			entryType = SElement.Undefined;
			entryValue = "";
		    }
		    else {
			entryType = SElement.StringLiteral;
			entryValue = attr.getNodeValue();
		    }
		}
	    // Get or condition value.
		else if (entryType == SElement.NumberAttribute) {
		    SNode attr;
		    if (attributes == null || (attr = attributes.findSNode(entryValue, true, false)) == null) {
			entryType = SElement.Undefined;
			entryValue = "";
		    }
		    else {
			String value = attr.getNodeValue();
			try {
		    // Strip currency symbol before parsing.
			    entryValue = new java.math.BigDecimal(stripCurrency(value));
			    entryType = SElement.NumberLiteral;
			}
		    // Substitute string.
			catch (NumberFormatException e) {
			    entryValue = value;
			    entryType = SElement.StringLiteral;
			}
		    }
		}
		set(i++, entryType);
		set(i, entryValue);
	    }
	} // setKey

    } // class ChildOrderKey
}
