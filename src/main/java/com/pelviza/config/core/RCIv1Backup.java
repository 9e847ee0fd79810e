package com.pelviza.config.core;

import org.w3c.dom.Node;

/**
 * <P>
 * The RCI 1.1 rci_backup command: reads all the device's settings.
 * </P>
 */
public class RCIv1Backup
	extends RciCommandImpl
{
	private static final String ELEMENT = "rci_backup";

	/**
	 * @param command - the rci_backup element of an RCI document
	 */
	public RCIv1Backup(Node command)
	{
		super(command);
	}

	public RCIv1Backup()
	{
		// Built from the element name alone, with null where other commands pass groups.
		super(ELEMENT, null);
	}
}
