package com.pelviza.config.core;

import org.w3c.dom.Node;

/**
 * <P>
 * The RCI 1.1 set_state command: stores the given state values.
 * </P>
 */
public class RCIv1SetState
	extends RciCommandImpl
{
	private static final String ELEMENT = "set_state";

	/**
	 * @param command - the set_state element of an RCI document
	 */
	public RCIv1SetState(Node command)
	{
		super(command);
	}

	/**
	 * @param groups - a node whose children are the groups
	 */
	public RCIv1SetState(KvpNode groups)
	{
		// The node's children carry the state values to store.
		super(ELEMENT, groups);
	}
}
