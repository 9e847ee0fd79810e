package com.pelviza.config.core;

import org.w3c.dom.Node;

/**
 * <P>
 * The RCI 1.1 reboot command: restarts the device.
 * </P>
 */
public class RCIv1Reboot
	extends RciCommandImpl
{
	private static final String ELEMENT = "reboot";

	/**
	 * @param command - the reboot element of an RCI document
	 */
	public RCIv1Reboot(Node command)
	{
		super(command);
	}

	public RCIv1Reboot()
	{
		// Built from the element name alone, with null for the groups.
		super(ELEMENT, null);
	}
}
