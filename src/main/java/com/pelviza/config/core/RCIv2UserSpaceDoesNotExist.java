package com.pelviza.config.core;

import org.w3c.dom.Node;

/**
 * <P>
 * An RCI 2.0 request whose user's user space does not exist; RCIv2ErrorMgrServer answers it.
 * </P>
 */
public class RCIv2UserSpaceDoesNotExist
	extends RciCommandImplV2
{
	/**
	 * @param command - the target element of an RCI document
	 * @param strategy - the server strategy that carries the command out
	 */
	public RCIv2UserSpaceDoesNotExist(Node command, RCIv2ErrorMgrServer strategy)
	{
		// Only an RCIv2ErrorMgrServer can be passed in to answer this request.
		super(command, strategy);
	}
}
