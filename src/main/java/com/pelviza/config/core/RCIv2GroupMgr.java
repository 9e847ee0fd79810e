package com.pelviza.config.core;

import org.w3c.dom.Node;

/**
 * <P>
 * The RCI 2.0 group_mgr target: the groups of device ids.
 * </P>
 */
public class RCIv2GroupMgr
	extends RciCommandImplV2
{
	/**
	 * @param command - the group_mgr element of an RCI document
	 * @param strategy - the server strategy that carries the command out
	 */
	public RCIv2GroupMgr(Node command, RCIv2ServerStrategy strategy)
	{
		super(command, strategy);
	}
}
