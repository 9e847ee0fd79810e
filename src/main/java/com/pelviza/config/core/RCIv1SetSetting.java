package com.pelviza.config.core;

import org.w3c.dom.Node;

/**
 * <P>
 * The RCI 1.1 set_setting command: stores the given settings.
 * </P>
 */
public class RCIv1SetSetting
	extends RciCommandImpl
{
	private static final String ELEMENT = "set_setting";

	/**
	 * @param command - the set_setting element of an RCI document
	 */
	public RCIv1SetSetting(Node command)
	{
		super(command);
	}

	/**
	 * @param groups - a node whose children are the groups
	 */
	public RCIv1SetSetting(KvpNode groups)
	{
		// The node's children carry the setting values to store.
		super(ELEMENT, groups);
	}
}
