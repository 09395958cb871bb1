/*
 * Keeps character data as one string shared by text, comment and CDATA nodes. Every edit rebuilds
 * the string and goes through setData, so pollute always runs. Sharing keys on the data;
 * SNode.getSNode adds the node type to the hash.
 */
package com.bellenix.dom.imp;

/**
 * Character data: the shared part of text, comment and CDATA section nodes.
 */
abstract class SData extends SNode {

    private String myData;

    SData(String data) {
	myData = data;
    }

    SData(SData shared) {
	myData = shared.myData;
    }

//--------------------------------------------------------------------------------
//	org.w3c.dom.CharacterData METHODS
//--------------------------------------------------------------------------------

    public String getData() {
	return myData;
    }

    public void setData(String data) {
	myData = data;
	// Clears cached shared forms here and in the trees above, so they are rebuilt with the new
	// data.
	pollute();
    }

    public int getLength() {
	return myData.length();
    }

    public String substringData(int offset, int count) {
	// The end is clamped to the length: on "hello", offset 3 and count 10 give substring(3, 5),
	// that is "lo". An offset past the length throws from String.substring.
	return myData.substring(offset, Math.min(offset + count, myData.length()));
    }

    public void appendData(String arg) {
	setData(myData + arg);
    }

    public void insertData(int offset, String arg) {
	// On "hello", offset 2 and arg "XY" give "he" + "XY" + "llo", that is "heXYllo".
	setData(myData.substring(0, offset) + arg + myData.substring(offset));
    }

    public void deleteData(int offset, int count) {
	// Deleting is replacing with the empty string, so the same clamping applies.
	replaceData(offset, count, "");
    }

    public void replaceData(int offset, int count, String arg) {
	// On "hello", offset 1, count 3 and arg "a" give "h" + "a" + "o", that is "hao"; a count
	// running past the end keeps nothing after.
	setData(myData.substring(0, offset) + arg
		+ myData.substring(Math.min(offset + count, myData.length())));
    }

    public String getNodeValue() {
	return myData;
    }

    public void setNodeValue(String nodeValue) {
	setData(nodeValue);
    }

//--------------------------------------------------------------------------------
//	org.w3c.dom.Text LEVEL 3 METHODS, FOR TEXT AND CDATA SECTIONS
//--------------------------------------------------------------------------------

    public boolean isElementContentWhitespace() {
	// These Level 3 text methods throw NOT_SUPPORTED_ERR.
	throw notSupported();
    }

    public String getWholeText() {
	throw notSupported();
    }

    public org.w3c.dom.Text replaceWholeText(String content) {
	throw notSupported();
    }

//--------------------------------------------------------------------------------
//	SHARING
//--------------------------------------------------------------------------------

    protected SNode getSNode(int hashcode, Registry registry) {
	return super.getSNode(hashcode ^ myData.hashCode(), registry);
    }

    public boolean isRegisteredAs(Object other) {
	// Only the data is compared; the node type has already gone into the registry key.
	return myData.equals(((SData)other).myData);
    }
}
