/*
 * Represents a document type declaration node that keeps its public and system identifiers, its
 * entity and notation lists, and its internal-subset text in shareable form. Entity and notation
 * lists start null. The unshare helpers create them, or make them private, before any change and
 * before the DOM maps hand out a node; the SNode maps and lookups read the lists as they are.
 * Registered copies made by register() hold only the shared form of non-empty lists. getSNode
 * hashing and isRegisteredAs compare those lists by identity and the identifiers by value.
 */
package com.bellenix.dom.imp;

import com.bellenix.dom.NamedSNodeMap;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The children hold the internal subset as text, while entities and notations live in separate
 * lists rather than among the children.
 */
class SDocumentType extends Parent  implements com.bellenix.dom.SDocumentType {

    public static final String CVSVersion = "$Id: DocumentType.java,v 1.3 2000/02/08 21:46:45 devuser Exp $";

    /**
     * Null until unshareEntities creates it; after cloning it may hold a list's shared form, which
     * unshareEntities replaces with the result of unshare.
     */
    private SDefList    myEntities   = null;
    private SDefList    myNotations  = null;
    private       String     myPublicId   = null;
    private       String     mySystemId   = null;

//------------------------------------------------------------------------------

    /*
     * Clone and deep constructor.
     */
    SDocumentType(SDocumentType clone, boolean deep) {
        super(clone, deep); 

        myPublicId = clone.myPublicId;
        mySystemId = clone.mySystemId;

        // Empty lists become null and non-empty ones their getSNode form, so equal declarations
        // hold the same list objects; isRegisteredAs and getSNode depend on this by comparing and
        // hashing them by identity.
        SDefList entities = clone.myEntities;
        if (entities != null && entities.hasChildNodes()) {
            myEntities  = (SDefList) entities.getSNode();
        }
        SDefList notations = clone.myNotations;
        if (notations != null && notations.hasChildNodes()) {
            myNotations = (SDefList) notations.getSNode();
        }
    }


    /**
     * Same as the four-argument constructor with no internal subset.
     */
    SDocumentType(String name, String pubid, String sysid) {
        this(name, pubid, sysid, null);
    }


    SDocumentType(String name, String pubid, String sysid, String internalSubset) {
        super(name);

        myPublicId = pubid;
        mySystemId = sysid;

        // The subset is trimmed and stored only when something remains, so null, "" and
        // whitespace-only all leave no children; "  <!ENTITY a 'b'> " is stored as "<!ENTITY a
        // 'b'>".
        if (internalSubset != null) {
            internalSubset = internalSubset.trim();
            if (internalSubset.length() > 0) {
                setContent(internalSubset);
            }
        }
    }

    /**
     * Wraps the registered form of this node in a new DocumentType bound to doc, passing deep on.
     */
    SNode cloneNode(org.w3c.dom.Document doc, boolean deep) {
        return new DocumentType((SDocumentType) getSNode(), deep, doc);
    }

    /**
     * Null-safe equality: two nulls match, null against non-null does not.
     */
    private static boolean compare(String s1, String s2) {
        return (s1 != null) ? s1.equals(s2) : s2 == null;
    }

    public String getContent() {
        return getContent(this);
    }

    /**
     * Leaves give their node value and parents concatenate their children's content in order. A
     * null from any descendant makes the whole result null, empty pieces are skipped, and no
     * non-empty pieces gives "". The buffer is made only on the second non-empty piece, so a
     * single piece is returned as is; children "ab" and "cd" give a buffer of capacity 4 holding
     * "abcd".
     */
    private static String getContent(SNode node) {
        if (node instanceof Parent) {
            STree tree = (STree) node;
            String resultString = null;
            StringBuffer resultBuffer  = null;
            for (int i = 0, len = tree.getChildCount(); i < len; ++i) {
                SNode current = tree.getSNodeAt(i);
                String content = getContent(current);
                if (content == null) {
                    return null;
                }
                else if (content.length() > 0) {
                    if (resultString == null) {
                        resultString = content;
                    }
                    else {
                        if (resultBuffer == null) {
                            resultBuffer = new StringBuffer(resultString.length() + content.length());
                            resultBuffer.append(resultString);
                        }
                        resultBuffer.append(content);
                    }
                }
            }

            return resultBuffer != null ? resultBuffer.toString() :
                     resultString  != null ? resultString : "";
        }
        else {
            return node.getNodeValue();
        }
    }

    /**
     * Live view that reads myEntities on each call. item and getNamedItem go through
     * unshareEntities before returning a node, while getLength only reads the list.
     */
    public NamedNodeMap getEntities() {
        return new NodeMap() {
            public int getLength() {
                return myEntities != null ? myEntities.getChildCount() : 0;
            }
            public Node getNamedItem(String name) {
                return getEntity(name);
            }
            public Node item(int index) {
                // A negative or too large index, or no list, gives null rather than an exception.
                return myEntities != null &&
                       index >= 0 &&
                       index <  myEntities.getChildCount() ?
                    unshareEntities().getNodeAt(index) : null;
            }
            public Node removeNamedItem(String name) {
                org.w3c.dom.Entity entity = getEntity(name);
                if (entity != null) {
                    return removeEntity(entity);
                }
                return null;
            }
            public Node setNamedItem(Node arg) {
                // An argument that is not this package's Entity fails the cast with
                // ClassCastException.
                return setEntity((Entity) arg);
            }
        };
    }

    /**
     * Searches the unshared list so the returned entity belongs to this node's own copy; with no
     * list yet it returns null without creating one.
     */
    public org.w3c.dom.Entity getEntity(String name) {
        if (myEntities != null) {
            return (org.w3c.dom.Entity) unshareEntities().findNode(name, true, false);
        }
        return null;
    }

    /**
     * Unlike getEntity, searches the list as it is, without unsharing.
     */
    public com.bellenix.dom.SEntity getEntitySNode(String name) {
        if (myEntities != null) {
            return (com.bellenix.dom.SEntity) myEntities.findSNode(name, true, false);
        }
        return null;
    }


    /**
     * The concatenated content of the children, as set by setContent.
     */
    public String getInternalSubset() {
        return getContent();
    }
    public String getName() {
        return getNodeName();
    }
    public short getNodeType() {
        return Node.DOCUMENT_TYPE_NODE;
    }

    public org.w3c.dom.Notation getNotation(String name) {
        if (myNotations != null) {
            return (org.w3c.dom.Notation) unshareNotations().findNode(name, true, false);
        }

        return null;
    }

    public com.bellenix.dom.SNotation getNotationSNode(String name) {
        if (myNotations != null) {
            return (com.bellenix.dom.SNotation) myNotations.findSNode(name, true, false);
        }

        return null;
    }

    public NamedNodeMap getNotations() {
        return new NodeMap() {
            public int getLength() {
                return myNotations != null ? myNotations.getChildCount() : 0;
            }
            public Node getNamedItem(String name) {
                return getNotation(name);
            }
            public Node item(int index) {
                return myNotations != null &&
                       index >= 0 &&
                       index <  myNotations.getChildCount() ?
                       unshareNotations().getNodeAt(index) : null;
            }
            public Node removeNamedItem(String name) {
                org.w3c.dom.Notation notation = getNotation(name);
                if (notation != null) {
                    return removeNotation(notation);
                }
                return null;
            }
            public Node setNamedItem(Node arg) {
                return setNotation((Notation) arg);
            }
        };
    }

    public String getPublicId() {
        return myPublicId;
    }

    /**
     * Read-only view: items come straight from the list without unsharing, and it offers no set or
     * remove.
     */
    public NamedSNodeMap getSEntities() {
        return new NamedSNodeMap() {
            public int getLength() {
                return myEntities != null ? myEntities.getChildCount() : 0;
            }
            public com.bellenix.dom.SNode getNamedItem(String name) {
                return getEntitySNode(name);
            }
            public com.bellenix.dom.SNode item(int index) {
                return myEntities != null &&
                        index >= 0 &&
                        index <  myEntities.getChildCount() ?
                     myEntities.getSNodeAt(index) : null;
            }
        };
    }

    /**
     * Folds the identifiers and the identity hashes of the non-empty lists' getSNode form into the
     * hash before the parent's registry lookup. It uses the same emptiness rule as the clone
     * constructor, so equal declarations hash alike; with both ids null and no entries, hashcode
     * passes through unchanged.
     */
    protected SNode getSNode(int hashcode, Registry registry) {
        if (myPublicId != null) {
            hashcode ^= myPublicId.hashCode();
        }
        if (mySystemId != null) {
            hashcode ^= mySystemId.hashCode();
        }
        if (myEntities  != null && myEntities.hasChildNodes()) {
            hashcode ^= System.identityHashCode(myEntities.getSNode());
        }
        if (myNotations != null && myNotations.hasChildNodes()) {
            hashcode ^= System.identityHashCode(myNotations.getSNode());
        }
        return super.getSNode(hashcode, registry);
    }

    public NamedSNodeMap getSNotations() {
        return new NamedSNodeMap() {
            public int getLength() {
                return myNotations != null ? myNotations.getChildCount() : 0;
            }
            public com.bellenix.dom.SNode getNamedItem(String name) {
                return getNotationSNode(name);
            }
            public com.bellenix.dom.SNode item(int index) {
                return myNotations != null &&
                       index >= 0 &&
                       index <  myNotations.getChildCount() ?
                    myNotations.getSNodeAt(index) : null;
            }
        };
    }

    public String getSystemId() {
        return mySystemId;
    }

    /**
     * After the parent check, empty lists count as null and non-empty ones are reduced to their
     * getSNode form. That form must be the very object the registered copy holds, as the clone
     * constructor stored exactly that.
     */
    boolean isRegisteredAs(SDocumentType other) {
        if (super.isRegisteredAs(other)) {
            SNode entities = myEntities;
            if (entities != null) {
                if (entities.hasChildNodes()) {
                    entities = entities.getSNode();
                }
                else {
                    entities = null;
                }
            }
            SNode notations = myNotations;
            if (notations != null) {
                if (notations.hasChildNodes()) {
                    notations = notations.getSNode();
                }
                else {
                    notations = null;
                }
            }
            return  entities == other.myEntities &&
                    notations == other.myNotations &&
                    compare(myPublicId, other.myPublicId) &&
                    compare(mySystemId, other.mySystemId);
        }
        return false;
    }

    /**
     * Throws ClassCastException when other is not an SDocumentType.
     */
    public boolean isRegisteredAs(Object other) {
        return isRegisteredAs((SDocumentType) other);
    }

    /**
     * The stored copy comes from the clone constructor, so its lists are already in registered
     * form.
     */
    public Object register() {
        return new SDocumentType(this, true);
    }

    public org.w3c.dom.Entity removeEntity(org.w3c.dom.Entity node) {
        node.getNodeName(); // result unused; called for its side effects only
        if (myEntities != null) {
            // The list is unshared before removal; the given node is returned whether or not a
            // list existed.
            unshareEntities().removeChild((SNode) node, false);
        }
        return node;
    }

    public org.w3c.dom.Notation removeNotation(org.w3c.dom.Notation node) {
        node.getNodeName(); // result unused; called for its side effects only
        if (myNotations != null) {
            unshareNotations().removeChild((SNode) node, false);
        }
        return node;
    }

    /**
     * Keeps an existing single text child whose content already equals arg; any other shape, even
     * several text children with the same total, is rebuilt.
     */
    public void setContent(String arg) {
        // A single text child already holding this content: nothing to change.
        if (getChildCount() == 1) {
            SNode t = getSNodeAt(0);
            if (t.getNodeType() == Node.TEXT_NODE) {
                if (arg.equals(getContent())) {
                    return;
                }
            }
        }

        // All children go first, so afterwards exactly one Text child holds arg, even when arg is
        // empty.
        removeAllChildNodes();

        insertBefore(new Text(arg, null), null, true);
    }

    /**
     * unshareEntities runs first so the list exists before myEntities is used below. If the found
     * node's name is the same String object as the new node's (compared with ==), it is replaced
     * and returned; otherwise the new node is inserted before it and null is returned.
     */
    public org.w3c.dom.Entity setEntity(org.w3c.dom.Entity node) {
        SNode old = unshareEntities().findNode(node.getNodeName(), true, true);
        String name = node.getNodeName();
        if (old != null && old.getNodeName() == name) {
            myEntities.replaceChild((SNode) node, old, false);
            return (org.w3c.dom.Entity) old;
        }
        myEntities.insertBefore((SNode) node, old, false);

        return null;
    }

    /**
     * Unlike the constructor, the value is neither trimmed nor skipped when empty.
     */
    public void setInternalSubset(String internalSubset) {
        setContent(internalSubset);
    }

    /**
     * Same steps as setEntity, applied to the notation list.
     */
    public org.w3c.dom.Notation setNotation(org.w3c.dom.Notation node) {
        SNode old = unshareNotations().findNode(node.getNodeName(), true, true);
        String name = node.getNodeName();
        if (old != null && old.getNodeName() == name) {
            myNotations.replaceChild((SNode) node, old, false);
            return (org.w3c.dom.Notation) old;
        }
        myNotations.insertBefore((SNode) node, old, false);
        return null;
    }


    /**
     * Creates an empty list on first use, and the cast requires this object to be a DocumentType
     * at runtime. Otherwise the result of unshare replaces the field, so later uses of myEntities
     * see that list.
     */
    private SDefList unshareEntities() {
        if (myEntities == null) {
            return myEntities = new DefList((DocumentType) this);
        }
        return myEntities = (SDefList) myEntities.unshare(this);
    }

    /**
     * Same as unshareEntities, for the notation list.
     */
    private SDefList unshareNotations() {
        if (myNotations == null) {
            return myNotations = new DefList((DocumentType) this);
        }
        return myNotations = (SDefList) myNotations.unshare(this);
    }
}
