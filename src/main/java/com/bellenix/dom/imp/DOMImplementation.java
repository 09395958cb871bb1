package com.bellenix.dom.imp;

/**
 * Holds a fixed feature table and a registry of validation rules per document type; Implementation
 * is the shared instance.
 */
public class DOMImplementation implements com.bellenix.dom.DOMImplementation {
    
    public static final String CVSVersion = 
        "$Id: DOMImplementation.java,v 1.5 2000/02/08 21:46:45 sandland Exp $";
    
    // Rule types
    static final String ChildOrder = "ChildOrder";
    /**
     * registerRule compares the type with ==, so only these constants or equal interned strings
     * match. Any other type returns without effect.
     */
    static final String Resource = "Resource";
    static final String Reference = "Reference";
            
    
    /** Map of conformance to Standard for this implementation:
        feature name followed by the supported DOM versions
     */
    static final String[][] features = {
        {"XML", "1.0", "2.0"},
        {"Traversal", "2.0"},
        {"Events", "2.0"},
		{"MutationEvents", "2.0"}
    };
    
    
    /** Shared implementation instance */
	public static final org.w3c.dom.DOMImplementation Implementation =
        new DOMImplementation();

    
    // registered rules, keyed by document type
    private NamedArray myRules = new NamedArray("");
    
    
    /** Return new document of the requested type */
    public org.w3c.dom.Document createDocument(String namespaceURI,
    String qualifiedName, org.w3c.dom.DocumentType doctype)
    throws org.w3c.dom.DOMException {
        qualifiedName = qualifiedName.intern();
        // doctype must be this package's DocumentType. Null fails in setOwnerDocument and any
        // other class fails the cast, as runtime exceptions rather than DOMException.
        Document doc = new Document(this);
        ((DocumentType) doctype).setOwnerDocument(doc);
        // The doctype is appended before the root element, so it comes first among the document's
        // children.
        doc.appendChild(doctype);
        doc.appendChild(new Element(qualifiedName, doc));
        doc.setNamespaceURI(namespaceURI);
        return doc;
    }
    

    /**
     * Implement Document Type creation from Level 2 Core */
    public org.w3c.dom.DocumentType createDocumentType(String qualifiedName,
    String publicId, String systemId, String internalSubset) {
        // The owner document is null here; createDocument sets it.
        return new DocumentType(qualifiedName, publicId, systemId,
            internalSubset, null);
    }


    /**
     * Document Type creation from Level 2 Core, with no internal subset */
    public org.w3c.dom.DocumentType createDocumentType(String qualifiedName,
    String publicId, String systemId) {
        return createDocumentType(qualifiedName, publicId, systemId, null);
    }


    /**
     * Create indexed child from parent.  If the child already exists, 
     * return the identified child.  Otherwise, insert a new child at the 
     * identified index. */
    private static NamedArray createNamedArray(NamedArray array,
    String name) {
        // A negative result holds the insertion point as its complement: -3 means insert at 2.
        int i = array.findIndex(name);
        if (i < 0) {
            NamedArray child = new NamedArray(name);
            array.insert(~i, child);
            return child;
        } else
            return (NamedArray) array.get(i);
    }


    /** 
     * Provide means to create an XML document */
    public org.w3c.dom.Document createXMLDocument() {
        return new Document(this);
    }

    /** 
     * Provide means to create an XML document with initial doctype
     * definitions */
    public org.w3c.dom.Document createXMLDocument(String type,
    String pubid, String sysid, String intsubset) {
        type = type.intern();
        org.w3c.dom.DocumentType doctype =
            createDocumentType(type, pubid, sysid, intsubset);
        return createDocument(null, type, doctype);
    }

    /**
     * Return rules required to validate document of specified type */
    NamedArray getDocumentRules(String doctype) {
        // Null when no rule was ever registered for this doctype.
        int i = myRules.findIndex(doctype);
        if (i >= 0)
            return (NamedArray) myRules.get(i);
        else
            return null;
    }


    public boolean hasFeature(String feature, String version) {
        // match names case-insensitively
        // & search for identical version strings if supplied, any otherwise
        for (int f=0; f<features.length; f++) {
            // Feature and version both match case-insensitively: ("xml", "2.0") gives true,
            // ("Traversal", "1.0") false.
            if (features[f][0].equalsIgnoreCase(feature)) {
                // A null or empty version accepts any supported version.
                if ((version == null) || (version.length() == 0))
                    return true;
                else
                    for (int v=1; v<features[f].length; v++)
                        if (features[f][v].equalsIgnoreCase(version))
                            return true;
            }
        }
        return false;
    }


    /**
     * Install an XML processing rule in the implementation.
     * Rules of the following types are supported:<UL>
     *  <LI><B>ChildOrder</B> - constraints on order and cardinality
     *          of arbitrary element type children under an element of
     *          the specified type.
     *  <LI><B>Reference</B>
     *  <LI><B>Resource</B>
     * </UL>
     * <P>All rules are pre-processed immediately.  If the rule is redundant,
     * or invalid, an exception occurs.
     * @param type  A predefined rule type.
     * @param rule  A concatenation of fields in the serialization
     *      standard for that type.<p>
     *      All identifying fields must be explicitly terminated by 
     *      a space; comma separators may be escaped with backslashes.
     */
    public void registerRule(String type, String rule) {
        NamedArray array, child;
        Array refOrder;
        String name;
        int rulelen;
        int i, j=-1, k, n;
        // Rule text is space-terminated fields: doctype, constrained type, rule name, then the
        // body. A missing space makes indexOf return -1, and substring throws.
        try {
            // Rule Type
            if (type == ChildOrder) {
                i = 0;
                j = rule.indexOf(' ', i);
                name = rule.substring(0, j).intern();
                // The path is doctype, rule type, constrained type, name. Missing levels are
                // created on the way and stay in place if parsing later fails.
                array = createNamedArray(myRules, name);
                array = createNamedArray(array, type);
                // second object is Type being constrained
                i = j+1;
                j = rule.indexOf(' ', i);
                name = rule.substring(i, j).intern();
                array = createNamedArray(array, name);
                i = j+1;
                j = rule.indexOf(' ', i);
                name = rule.substring(i, j);
                // An existing name at the last level is rejected as redundant.
                k = array.findIndex(name);
                if (k >= 0)
                    throw new IllegalArgumentException(
                        "Redundant rule declaration");
                else {
                    child = new NamedArray(name);
                    array.insert(~k, child);
                    array = child;
                }
                // Everything after the third space is the child-order body.
                SElement.parseChildOrder(array, rule.substring(j+1));
                return;
            } else if (type == Reference) {
                i = 0;
                j = rule.indexOf(' ', i);
                name = rule.substring(0, j).intern();
                array = createNamedArray(myRules, name);
                array = createNamedArray(array, type);
                // second object is Type being constrained
                i = j+1;
                j = rule.indexOf(' ', i);
                name = rule.substring(i, j).intern();
                array = createNamedArray(array, name);
                i = j+1;
                j = rule.indexOf(' ', i);
                name = rule.substring(i, j);
                k = array.findIndex(name);
                if (k >= 0)
                    throw new IllegalArgumentException(
                        "Redundant rule declaration");
                else {
                    child = new NamedArray(name);
                    array.insert(~k, child);
                    array = child;
                }
                i = j+1;
                rulelen = rule.length();
                // The Reference body is comma-separated entries, each a name, a space and a child
                // order; entry n is stored in slot n.
                for (n=0; ; n++) {
                    i = j+1;
                    j = rule.indexOf(' ', i);
                    name = rule.substring(i, j);
                    i = j+1;
                    // find the next comma not escaped by an odd number of backslashes
                    j = rule.indexOf(',', i);
                    while (j >= 0) {
                        k = j;
                        // Walk back over backslashes; j - k is their count plus one, so an odd
                        // value means an even count and a real separator. In "a\,b" the value is
                        // 2, so that comma is skipped and the backslash stays in the entry text.
                        while (rule.charAt(--k) == '\\') {}
                        if (((j - k) & 1) == 1) break;
                        else j =rule.indexOf(',', j+1);
                    }
                    // Without another separator, the entry runs to the end and is the last one.
                    if (j < 0) j = rulelen;
                    refOrder = new NamedArray(name);
                    SElement.parseChildOrder(refOrder, 
                        rule.substring(i, j));
                    array.set(n, refOrder);
                    if (j >= rulelen)
                        break;
                }
                return;            
            } else if (type == Resource) {
                i = 0;
                j = rule.indexOf(' ', i);
                name = rule.substring(0, j).intern();
                array = createNamedArray(myRules, name);
                array = createNamedArray(array, type);
                // second object is Type being constrained
                i = j+1;
                j = rule.indexOf(' ', i);
                name = rule.substring(i, j).intern();
                // Resource rules stop one level earlier: doctype, rule type, name. Text after the
                // second space is not read.
                k = array.findIndex(name);
                if (k >= 0)
                    throw new IllegalArgumentException(
                        "Redundant rule declaration");
                else {
                    child = new NamedArray(name);
                    array.insert(~k, child);
                    array = child;
                }
                i = ++j;
                return;
            }
        } catch (Throwable ex) {
            // Every failure, including the redundant-rule exception, leaves with this one message
            // and no cause attached.
            throw new IllegalArgumentException("Error processing rule");
        }
    }
    

    public void registryStatistics() {}


    /**
     * This implementation for a supported feature, otherwise null */
    public Object getFeature(String feature, String version) {
        return hasFeature(feature, version) ? this : null;
    }
    
}
