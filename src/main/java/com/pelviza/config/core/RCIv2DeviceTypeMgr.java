package com.pelviza.config.core;

import org.w3c.dom.Node;

/**
 * <P>
 * The RCI 2.0 device_type_mgr target: the host's device types. Its strategy is set with
 * setStrategy.
 * </P>
 */
public class RCIv2DeviceTypeMgr
	extends RciCommandImplV2
{
	/**
	 * @param command - the device_type_mgr element of an RCI document
	 */
	public RCIv2DeviceTypeMgr(Node command)
	{
		// The strategy stays null until setStrategy gives it one.
		super(command, null);
	}
}
