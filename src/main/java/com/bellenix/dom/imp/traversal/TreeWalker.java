package com.bellenix.dom.imp.traversal;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeFilter;

/**
 *	Implementation class for a TreeWalker.
 *	All the real work for this implemetations is done by the Traversal parent class.
 * 
 */

public class TreeWalker extends Traversal implements com.bellenix.dom.traversal.TreeWalker
{
	public static final String CVSVersion = "$Id: TreeWalker.java,v 1.1 2000/02/07 14:38:20 devuser Exp $";
	/**
	 *	Constructor.
	 * @param root The node the TreeWalker is connected to
	 * @param whatToShow Mask to use to decide what types of nodes to show
	 * @param filter An optional filter to use in decideing if a node should be visible
	 * @param expandEntityReferences Specifies if entity reference nodes are to be expanded
	 */

	public TreeWalker( Node root, int whatToShow, NodeFilter filter, boolean expandEntityReferences )
	{
		this.rootNode = root;
		// The walk starts positioned on the root itself, and no filter check is applied to it.
		this.currentNode = this.rootNode;
		this.whatToShow = whatToShow;
		this.filter = filter;
		this.expandEntityReferences = expandEntityReferences;
	}


    /**
     * Moves the <code>Node</code> to the first child of the current node, and 
     * returns the new node. If the current node has no children, returns
     * <code>null</code>, and retains the current node.
     * @return  The new node, or <code>null</code> if the current node has no 
     *   children. 
     */
    public Node firstChild()
    {
    	// If Node has no children, just return
    	Node child = firstChild( currentNode );
    	if ( child == null )
    		return null;

    	// Try to find a child that isnt rejected

    	while ( child != null )
    	{
    		// Check with filters

    		switch ( applyFilter( child ))
    		{
    			case NodeFilter.FILTER_ACCEPT:
    				// currentNode changes only on an accepted node, so a search that finds nothing
    				// leaves the walker where it was.
    				currentNode = child;
    				return child;

    			// When a skipped node has no children there is no break, so control falls through
    			// and the search moves on to its next sibling, as for a rejected node.
    			case NodeFilter.FILTER_SKIP:

    				// A skipped node's children are still considered, so try its
    				// first child before moving on to the next sibling

    				Node grandchild = firstChild( child );
    				if (grandchild != null)
    				{
    				    child = grandchild;
    				    break;
    				}

    			// A rejected node's children are never examined, so the whole subtree is passed
    			// over.
    			case NodeFilter.FILTER_REJECT:

    				// We have now either a sibling, null or a sibling-parent to
    				// pass down to the next round

    				child = nextSibling( child );
    				break;

    			default:
    				break;
    		}
    	}

    	// Every candidate was rejected or skipped without an accepted descendant, so the current
    	// node is unchanged.
    	return null;
    }


    /**
     * The node at which the TreeWalker is currently positioned.<br> Alterations
     * to the DOM tree may cause the current node to no longer be accepted by 
     * the TreeWalker's associated filter. currentNode may also be explicitly 
     * set to any node, whether or not it is within the subtree specified by the root node or would be 
     * accepted by the filter and whatToShow flags. Further traversal 
     * occurs relative to currentNode even if it is not part of the current 
     * view by applying the filters in the requested direction; if no traversal
     *  is possible, currentNode is not changed. 
     * @exception DOMException
     *   NOT_SUPPORTED_ERR: Raised if the specified currentNode is
     *   null.
     * 
     */
    
    public Node getCurrentNode()
    {
    	return currentNode;
    }


    /**
     * The value of this flag determines whether the children of entity 
     * reference nodes are visible to the <code>TreeWalker</code>.
     */
	public boolean getExpandEntityReferences()
	{
		return this.expandEntityReferences;
	}


    /**
     * The <code>NodeFilter</code> used to screen nodes.
     */
	public NodeFilter getFilter()
	{
		return this.filter;
	}


    /**
     * This attribute determines which node types are presented via the 
     * <code>TreeWalker</code>. The available set of constants is defined in 
     * the <code>NodeFilter</code> interface.
     */
	public int getWhatToShow()
	{
		return this.whatToShow;
	}


    /**
     * Moves to and returns the last child of the current node. 
     * @return  The new node, or <code>null</code> if the current node has no 
     *   children. 
     */
	public Node lastChild()
	{
		// If Node has no children, just return
		Node child = lastChild( currentNode );
		if ( child == null )
		return null;

		// Try to find a child that isn't rejected

		while ( child != null )
		{
			// Check with filters

			switch ( applyFilter( child ))
			{
				case NodeFilter.FILTER_ACCEPT:
					currentNode = child;
					return child;

				// Mirror of firstChild: a skipped node without children falls through to the
				// previous-sibling step.
				case NodeFilter.FILTER_SKIP:

					// A skipped node's children are still considered, so try its
					// last child before moving on to the previous sibling

					Node grandchild = lastChild( child );
					if (grandchild != null)
					{
					    child = grandchild;
					    break;
					}

				case NodeFilter.FILTER_REJECT:

					// We have now either a prev sibling or null

					child = previousSibling( child );
					break;

				default:
					break;
			}
		}

		return null;
	}


    /**
     * Moves to and returns the next node in document order relative to the 
     * current node. Returns null if there's no such node.
     * @return  The new node, or<code>null</code> if the current node has no
     *   next node.
     */
    public Node nextNode()
    {
    	// The search is bounded by rootNode, and the position moves only when a node is found.
    	Node node = nextLogicalNode( currentNode, rootNode );
    	if ( node != null )
    		currentNode = node;

    	return node;
    }


    /**
     * Moves the <code>Node</code> to the next sibling of the current node, and 
     * returns the new node. If the current node has no next sibling, returns <code>null</code>, 
     * and retains the current node.
     * @return  The new node, or<code>null</code> if the current node has no 
     *   next sibling.
     * 
     */
    public Node nextSibling()
    {
    	Node sibling = nextSibling( currentNode );
    	if ( sibling != null )
    		currentNode = sibling;

    	return sibling;
    }


    /**
     * Moves the <code>Node</code> to the parent of the current node, and 
     * returns the new node. If the current node has no parent, returns <code>null</code>.  
     * @return  The new node, or <code>null</code> if the current node has no 
     *   parent. 
     */
    public Node parentNode()
    {
    	// Check if we have reached the boundaries of current root
    	// Note, don't use equals here since equals may have another meaning
    	// the current sematic
    	if ( currentNode == rootNode )
    		return null;

    	// Climb upwards untill a parent is found
    	Node candidateNode = currentNode.getParentNode();
    	while ( candidateNode != null )
    	{
    		// Is it visible acording to our filtering

    		if ( applyFilter( candidateNode ) == NodeFilter.FILTER_ACCEPT )
    			break;

    		// Dont climb above the root node

			if ( candidateNode == rootNode )
				return null;

			// Ancestors that are skipped or rejected are passed over. The search keeps climbing
			// until one is accepted, the root is reached or the tree runs out.
			candidateNode = candidateNode.getParentNode();
		}

    	if ( candidateNode != null )
    		currentNode = candidateNode;

    	return candidateNode;
    }


    /**
     * Moves to and returns the previous node in document order relative to the current node.
     * Returns null if there's no such node.
     * @return  The new node, or<code>null</code> if the current node has no 
     *   previous node.
     */
	public Node previousNode()
	{
		Node node = previousLogicalNode( currentNode, rootNode );
		if ( node != null )
			currentNode = node;

		return node;
	}


    /**
     * Moves the <code>Node</code> to the previous sibling of the current node, and 
     * returns the new node. If the current node has no previous sibling, returns 
     * <code>null</code>, and retains the current node.
     * @return  The new node, or<code>null</code> if the current node has no 
     *   previous sibling.
     */
   	public Node previousSibling()
	{
		Node sibling = previousSibling( currentNode );
		if ( sibling != null )
			currentNode = sibling;

		return sibling;
	}


	// Prints the whole document tree, marking the current node, nodes outside
	// the root and nodes not logically visible
	public void printState()
	{
		Node docNode = rootNode;
		// Climbs to the topmost ancestor so nodes outside the root's subtree are printed too,
		// wrapped in braces.
		Node parent = docNode.getParentNode();
		while( parent != null )
		{
			docNode = parent;
			parent = docNode.getParentNode();
		}

		printState( docNode, 0, false, false );
	}


	private void printState( Node node, int level, boolean rejected, boolean underRoot )
	{
		// Are we under the root?

		if ( node == rootNode )
			underRoot = true;

		short result = applyFilter( node );
		// A node is shown as visible only if it is accepted and no ancestor was rejected, since
		// rejection hides a whole subtree. The rejected flag is passed down to every descendant.
		boolean logical = !rejected && ( result == NodeFilter.FILTER_ACCEPT );
		rejected = rejected || ( result == NodeFilter.FILTER_REJECT );

		boolean current = ( node == currentNode );

		// Print some spaces indicating the level!

		for ( int i = 0 ; i < level ; i++ )
			System.out.print( "  " );

		// Square brackets mark the current node, braces mark nodes outside the root, and
		// parentheses mark nodes that are not visible. For example, a current, accepted node at
		// depth 2 under the root prints as four spaces and then [name].
		System.out.print( current ? "[" : "" );
		System.out.print( underRoot ? "" : "{" );
		System.out.print( logical ? "" : "(" );

		System.out.print( node.getNodeName() );

		System.out.print( logical ? "" : ")" );
		System.out.print( underRoot ? "" : "}" );
		System.out.println( current ? "]" : "" );

		if ( node.hasChildNodes() )
		{
			NodeList nl = node.getChildNodes();
			for ( int i = 0 ; i < nl.getLength() ; i++ )
				printState( nl.item( i ), level+1, rejected, underRoot );
		}
	}
	
	
    
	public void setCurrentNode(Node currentNode)
	throws DOMException
	{
		// Null is refused, but any other node is accepted even if it lies outside the root or
		// would be filtered out. Later moves are made relative to it.
		if (currentNode == null)
			throw new com.bellenix.dom.imp.DOMException( DOMException.NOT_SUPPORTED_ERR, "The currentNode of a TreeWalker may not be null" );
		
		this.currentNode = currentNode;
	}

	
	private Node currentNode;
}
