package com.pelviza.config.core;

import org.w3c.dom.Node;

/**
 * <P>
 * Base of the RCI 2.0 commands: the target element, carried out by a server strategy.
 * </P>
 */
public abstract class RciCommandImplV2
	extends RciCommandImpl
{
	/**
	 * Not final: setStrategy may swap it, and execute uses whichever strategy is current. With a
	 * null strategy, execute throws NullPointerException.
	 */
	private RCIv2ServerStrategy strategy;

	/**
	 * @param command - the target element of an RCI document
	 * @param strategy - the server strategy that carries the command out
	 */
	protected RciCommandImplV2(Node command, RCIv2ServerStrategy strategy)
	{
		super(command);
		this.strategy = strategy;
	}

	public void setStrategy(RCIv2ServerStrategy strategy)
	{
		this.strategy = strategy;
	}

	/**
	 * Carries the command out through its server strategy.
	 */
	public void execute()
	{
		strategy.execute(this);
	}
}
