package com.pelviza.config.core;

import org.w3c.dom.Node;

/**
 * <P>
 * The RCI 1.1 query_state command: reads the named state groups (all when none is named).
 * </P>
 */
public class RCIv1QueryState
	extends RciCommandImpl
{
	private static final String ELEMENT = "query_state";

	/**
	 * @param command - the query_state element of an RCI document
	 */
	public RCIv1QueryState(Node command)
	{
		super(command);
	}

	/**
	 * @param groups - a node whose children are the groups
	 */
	public RCIv1QueryState(KvpNode groups)
	{
		// The node's children name the state groups to read.
		super(ELEMENT, groups);
	}
}
