package com.bellenix.dom.imp.traversal;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 *	Internal implementation of a NodeIterator. All the hard work is really done by the NodeIteratorHelper so
 *	this class is just a wrapper around it.
 * 
 */

public class NodeIterator implements com.bellenix.dom.traversal.NodeIterator
{
	public static final String CVSVersion = "$Id: NodeIterator.java,v 1.1 2000/02/07 14:38:20 devuser Exp $";
	/**
	 *	Constructor.
	 * @param root The node the NodeIterator is connected to
	 * @param whatToShow Mask to use to decide what types of nodes to show
	 * @param filter An optional filter to use in decideing if a node should be visible
	 * @param expandEntityReferences Specifies if entity reference nodes are to be expanded
	 */


	public NodeIterator( Node root, int whatToShow, NodeFilter filter,
			boolean expandEntityReferences )
	{
		// All iteration state lives in the helper and this class holds nothing else, so every
		// method forwards to it.
		helper = new NodeIteratorHelper( root, whatToShow, filter, expandEntityReferences );
	}


    /**
     * Detaches the <code>NodeIterator</code> from the set which it iterated
     * over.
     */
	public void detach()
	{
		helper.detach();
	}


	// Detach when the iterator is garbage collected
	protected void finalize()
	{
		// Runs only when the collector reclaims the iterator, at a time it chooses. An iterator
		// that was detached explicitly is detached again here, so the helper's detach is called
		// twice.
		detach();
	}
	
    /**
     * The value of this flag determines whether the children of entity 
     * reference nodes are visible to the <code>NodeIterator</code>.
     */
	public boolean getExpandEntityReferences()
	{
		return helper.getExpandEntityReferences();
	}


    /**
     * The root node of the iterator, as given when it was created.
     */
    public Node getRoot()
    {
    	return helper.getRoot();
    }


    /**
     * The <code>NodeFilter</code> used to screen nodes.
     */
    public NodeFilter getFilter()
    {
    	return helper.getFilter();
    }


    /**
     * This attribute determines which node types are presented via the 
     * iterator. The available set of constants is defined in the 
     * <code>NodeFilter</code> interface.
     */
    public int getWhatToShow()
    {
    	return helper.getWhatToShow();
	}


    /**
     * Returns the next <code>Node</code> in the set and advances the 
     * position of the iterator in the set.
     * @return  The next <code>Node</code> in the set being iterated over, or 
     *   <code>null</code> if there are no more members in that set.
     */
    public Node nextNode()
    {
    	// Returns null at the end of the set. The position is kept by the helper, not here.
    	return helper.nextNode();
    }



    /**
     * Returns the previous <code>Node</code> in the set and moves the position 
     * of the <code>NodeIterator</code> backwards in the set. 
     * @return  The previous <code>Node</code> in the set being iterated over, 
     *   or<code>null</code> if there are no more members in that set.
     */
    
    public Node previousNode()
    {
    	return helper.previousNode();
    }
    
    
    // Prints the iterator's state for debugging
    public void printState()
    {
            helper.printState();
    }


	/**
	 * Assigned only in the constructor, so it is never null in the methods above.
	 */
	private NodeIteratorHelper helper;
}
