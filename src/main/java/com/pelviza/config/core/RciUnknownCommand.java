package com.pelviza.config.core;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * <P>
 * A command of an RCI document that no command class handles: an unknown command or target, or an
 * unknown RCI version. Its result holds the error from the start.
 * </P>
 */
public class RciUnknownCommand
	extends RciCommandImpl
{
	private String version = "1.1";

	/**
	 * @param command - the command element of an RCI document
	 */
	public RciUnknownCommand(Node command)
	{
		// Only the element name is kept; the command's children and attributes are not parsed.
		super(new KvpNode(command.getNodeName()));

		Node request = command.getParentNode();
		NamedNodeMap attrs = (null == request) ? null : request.getAttributes();
		Node attr = (null == attrs) ? null : attrs.getNamedItem("version");
		// A missing or empty version attribute keeps the default "1.1".
		if(null != attr && 0 < attr.getNodeValue().length())
			version = attr.getNodeValue();

		// The error is recorded at construction, so hasErrors is true before any run; a later
		// createResult would drop it.
		createResult();
		addError(new RciCommandError(getName(), 1, 1,
			"Unknown command or version: " + getName() + " (RCI version " + version + ")"));
	}

	/**
	 * @return the RCI version of the request
	 */
	public String getVersion()
	{
		return version;
	}
}
