package com.bellenix.dom.imp.events;

import org.w3c.dom.Node;
import org.w3c.dom.events.EventTarget;

/**
   An Event is an object representing an event.
   It carries the event type, its target, the node it has currently
   reached, the current phase and the flags set by listeners that
   stop its propagation or prevent its default action.

 */

public class Event implements com.bellenix.dom.events.Event
{
	public static final String CVSVersion = "$Id: Event.java,v 1.1 2000/02/04 17:40:08 devuser Exp $";
	/**
	 *	Constructor.
	 */
	
	public Event()
	{
	}
	
	/**
	 * Equivalent to the no-argument constructor followed by initEvent. The no-argument form leaves
	 * type null and both bubbles and cancelable false until initEvent is called.
	 */
	public Event( String type, boolean canBubble, boolean cancelable )
	{
		initEvent( type, canBubble, cancelable );
	}



    /**
     * Used to indicate whether or not an event is a bubbling event. If the 
     * event can bubble the value is true else the value is false.
     */
	public boolean getBubbles()
	{
		return bubbles;
	}

	
    /**
     * Used to indicate whether or not an event can have its default action 
     * prevented. If the default action can be prevented the value is true 
     * else the value is false.
     */
	public boolean getCancelable()
	{
		return cancelable;
	}


    /**
     * Used to indicate the node the current Event has reached.
     * If it hasn't reached anywhere yet the value is null.
     */
	public Node getCurrentNode()
	{
		return currentNode;
	}
	
	
	
    /**
     * The EventTarget whose listeners are being run: the current node.
     */
	public EventTarget getCurrentTarget()
	{
		return (EventTarget)currentNode;
	}


    /**
     * The time the event was created is not kept, so this is 0 as the DOM allows.
     */
	public long getTimeStamp()
	{
		return 0;
	}


    /**
     * Used to indicate which phase of event processing is currently being
     * evaluated.
     */
	public short getEventPhase()
	{
		return eventPhase;	
	}


    /**
     * If any EventListener has called the preventDefault method of this object,
     * to prevent the default action from occuring, then 
     * this attribute will have the value true, otherwise it has the value 
     * false.
     */
    public boolean getPreventDefault()
    {
    	return preventDefault;
    }


    /**
     * If any EventListener has called the stopPropagation method of this object,
     * to stop the bubbling of this object, then 
     * this attribute will have the value true, otherwise it has the value 
     * false.
     */
    public boolean getStopPropagation()
    {
    	return stopPropagation;
    }


    /**
     * Used to indicate the EventTarget to which the event was originally 
     * targeted; this is one of the nodes on the DOM tree, or null.
     */
	public EventTarget getTarget()
	{
		return target;	
	}


    /**
     * The name of the event.
     */
	public String getType()
	{
		return type;	
	}


    /**
     * The initEvent method is used to initialize the type, bubbling and
     * cancelable values of an Event object.
     */
	public void initEvent( String eventTypeArg, boolean canBubbleArg, boolean cancelableArg )
	{
		// Only type, bubbles and cancelable are set here. Target, current node, phase and both
		// listener flags keep whatever values they already had.
		this.type = eventTypeArg;
		this.bubbles = canBubbleArg;
		this.cancelable = cancelableArg;
	}



	
    /**
     * If <code>Cancelable</code> is <code>true</code> sets the
     * getPreventDefault attribute to <code>true</code>.
     */
	public void preventDefault()
	{
		// On a non-cancelable event the call is silently ignored, so getPreventDefault stays
		// false.
		if ( cancelable )
		{
			this.preventDefault = true;
		}

	}
	

	// Setters for the event's state

	public void setCurrentNode( Node currentNode )
	{
		this.currentNode = currentNode;
	}

	public void setEventPhase( short eventPhase )
	{
		this.eventPhase = eventPhase;
	}

	/**
	 * Unlike stopPropagation(), this can also clear the flag by passing false.
	 */
	public void setStopPropagation( boolean stopPropagation )
	{
		this.stopPropagation = stopPropagation;
	}
	
	public void setTarget( EventTarget target )
	{
		this.target = target;
	}

	
    /**
     * The stopPropagation method is used to prevent further propagation of an 
     * event during event flow by setting the stopPropagation attribute
     * to true.
     */
	public void stopPropagation()
	{
		this.stopPropagation = true;
	}


	private String type;
	private EventTarget target;
	/**
	 * currentNode is null and eventPhase is zero until the dispatching code sets them.
	 */
	private Node currentNode;
	private short eventPhase;
	private boolean bubbles;
	private boolean cancelable;

	/**
	 * Both flags start false. preventDefault only becomes true through preventDefault() on a
	 * cancelable event.
	 */
	private boolean stopPropagation = false;
	private boolean preventDefault = false;

}
