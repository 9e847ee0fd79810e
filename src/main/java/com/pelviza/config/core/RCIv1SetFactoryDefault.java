package com.pelviza.config.core;

import org.w3c.dom.Node;

/**
 * <P>
 * The RCI 1.1 set_factory_default command: puts the named groups (all when none is named) back to their defaults.
 * </P>
 */
public class RCIv1SetFactoryDefault
	extends RciCommandImpl
{
	private static final String ELEMENT = "set_factory_default";

	/**
	 * @param command - the set_factory_default element of an RCI document
	 */
	public RCIv1SetFactoryDefault(Node command)
	{
		super(command);
	}

	/**
	 * @param groups - a node whose children are the groups
	 */
	public RCIv1SetFactoryDefault(KvpNode groups)
	{
		// With no children in groups, every group goes back to its defaults.
		super(ELEMENT, groups);
	}
}
