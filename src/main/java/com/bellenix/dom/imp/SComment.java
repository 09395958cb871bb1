/*
 * Holds shared comment content; cloneNode wraps the shared node in a Comment bound to the given
 * owner document, ignoring deep.
 */
package com.bellenix.dom.imp;

class SComment extends SData implements com.bellenix.dom.Comment
{
    public static final String CVSVersion = "$Id: Comment.java,v 1.2 2000/02/04 17:40:05 devuser Exp $";

    SComment(SComment initValues) { super(initValues); };

    SComment(String value) { super(value); };

    SNode cloneNode(org.w3c.dom.Document ownerDoc, boolean deep)
    {
	return(new Comment((SComment)(getSNode()), ownerDoc));
    };

    public String getNodeName() { return("#comment"); };

    public short getNodeType() { return(COMMENT_NODE); };

    public Object register() 
    { 
        // Registers a new copy made by the copy constructor, not this instance.
        return(new SComment(this)); 
    };
}
