package com.pelviza.config.core;

/**
 * <P>
 * The rci_restore command: sends the device's kept backup back to it as its settings.
 * </P>
 */
public class RCIv1Restore
	extends RciCommandImpl
{
	private static final String ELEMENT = "rci_restore";

	/**
	 * Only this form exists; the command carries no groups.
	 */
	public RCIv1Restore()
	{
		super(ELEMENT, null);
	}
}
