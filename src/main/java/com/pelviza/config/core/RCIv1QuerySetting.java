package com.pelviza.config.core;

import org.w3c.dom.Node;

/**
 * <P>
 * The RCI 1.1 query_setting command: reads the named setting groups (all when none is named).
 * </P>
 */
public class RCIv1QuerySetting
	extends RciCommandImpl
{
	private static final String ELEMENT = "query_setting";

	/**
	 * @param command - the query_setting element of an RCI document
	 */
	public RCIv1QuerySetting(Node command)
	{
		super(command);
	}

	/**
	 * @param groups - a node whose children are the groups
	 */
	public RCIv1QuerySetting(KvpNode groups)
	{
		// The node's children are the groups; with none, all setting groups are read.
		super(ELEMENT, groups);
	}
}
