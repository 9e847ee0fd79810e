package com.pelviza.config.core;

import org.w3c.dom.Node;

/**
 * <P>
 * The RCI 2.0 device_mgr target: the host's devices and the commands run on them.
 * </P>
 */
public class RCIv2DeviceMgr
	extends RciCommandImplV2
{
	/**
	 * @param command - the device_mgr element of an RCI document
	 * @param strategy - the server strategy that carries the command out
	 */
	public RCIv2DeviceMgr(Node command, RCIv2ServerStrategy strategy)
	{
		// The given strategy carries out the command's requests.
		super(command, strategy);
	}
}
