/*
 * Holds shared CDATA section content; cloneNode wraps the shared node in a CDATASection for the
 * given owner document, and register returns a new copy.
 */
package com.bellenix.dom.imp;

class SCDATASection extends SData implements com.bellenix.dom.CDATASection
{
    public static final String CVSVersion = "$Id: CDATASection.java,v 1.2 2000/02/04 17:40:05 devuser Exp $";

    SCDATASection(SCDATASection initValues) { super(initValues); };

    SCDATASection(String value) { super(value); };

    SNode cloneNode(org.w3c.dom.Document ownerDoc, boolean deep)
    {
	// Ignores deep: the clone always wraps getSNode(), whatever the flag.
	return(new CDATASection((SCDATASection)(getSNode()), ownerDoc));
    };

public String getNodeName() { return("#cdata-section"); };
    
public short getNodeType() { return(CDATA_SECTION_NODE); };
    
public Object register()
{
    return(new SCDATASection(this));
};
    
public org.w3c.dom.Text splitText(int offset) 
    { throw new RuntimeException("Not implemented."); };
}
