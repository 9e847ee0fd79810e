package com.pelviza.config.core;

import org.w3c.dom.Node;

/**
 * <P>
 * The RCI 2.0 report_mgr target: the host's session records.
 * </P>
 */
public class RCIv2ReportMgr
	extends RciCommandImplV2
{
	/**
	 * @param command - the report_mgr element of an RCI document
	 * @param strategy - the server strategy that carries the command out
	 */
	public RCIv2ReportMgr(Node command, RCIv2ServerStrategy strategy)
	{
		// The given strategy carries out the command; this class adds nothing of its own.
		super(command, strategy);
	}
}
