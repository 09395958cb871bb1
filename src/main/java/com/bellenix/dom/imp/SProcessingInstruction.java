/*
 * Holds a processing instruction's target and data as a shareable node; its name is the target and
 * its value is the data. setData and setNodeValue both change the data and call pollute.
 * Registration hashes and compares both strings, and register returns a copy.
 */
package com.bellenix.dom.imp;

/**
 * ProcessingInstruction is implementation private; represents the pimpl class for
 * ProcessingInstruction. The node name is the target.
 */
class SProcessingInstruction extends SNode {

    private String myTarget;
    private String myData;

    SProcessingInstruction(String target, String data) {
	myTarget = target;
	myData = data;
    }

    SProcessingInstruction(SProcessingInstruction shared) {
	this(shared.myTarget, shared.myData);
    }

    SNode cloneNode(org.w3c.dom.Document doc, boolean deep) {
	return new ProcessingInstruction((SProcessingInstruction)getSNode(), doc);
    }

    public String getNodeName() {
	return myTarget;
    }

    public short getNodeType() {
	return PROCESSING_INSTRUCTION_NODE;
    }

    public String getNodeValue() {
	return myData;
    }

    public void setNodeValue(String value) {
	// Routed through setData so both setters share the pollute step.
	setData(value);
    }

    public String getTarget() {
	return myTarget;
    }

    public String getData() {
	return myData;
    }

    public void setData(String data) {
	myData = data;
	pollute();
    }

    protected SNode getSNode(int hashcode, Registry registry) {
	// Both strings are hashed, so target and data must be non-null. XOR cancels equal hashes: a
	// target and data both "x" add nothing to hashcode, so such collisions are settled by
	// isRegisteredAs.
	return super.getSNode(hashcode ^ myTarget.hashCode() ^ myData.hashCode(), registry);
    }

    public boolean isRegisteredAs(Object other) {
	SProcessingInstruction p = (SProcessingInstruction)other;
	return myTarget.equals(p.myTarget) && myData.equals(p.myData);
    }

    public Object register() {
	return new SProcessingInstruction(this);
    }
}
