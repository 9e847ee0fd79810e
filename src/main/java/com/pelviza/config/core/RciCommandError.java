package com.pelviza.config.core;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * <P>
 * One RCI error: its id, description and hints, written as an rci_error element.
 * </P>
 */
public class RciCommandError
{
	private final int id;
	private final String description;
	/**
	 * Hints are written in the order they were added, after the description.
	 */
	private final ArrayList hints = new ArrayList();

	/**
	 * @param element - name of the element the error is about (not written)
	 * @param id - the error id
	 * @param severity - the error severity (not written)
	 * @param description - the error text
	 */
	public RciCommandError(String element, int id, int severity, String description)
	{
		// The element and the severity are not stored, so toNode never writes them.
		this.id = id;
		this.description = description;
	}

	/**
	 * Adds a hint, such as the name of the setting at fault.
	 */
	public void addHint(String hint)
	{
		hints.add(hint);
	}

	/**
	 * @return &lt;rci_error id="ID"&gt;&lt;desc&gt;..&lt;/desc&gt;&lt;hint&gt;..&lt;/hint&gt;&lt;/rci_error&gt;
	 */
	public KvpNode toNode()
	{
		// The element and attribute names come from RciProtocolV2, the same names the servlet uses
		// for a failed load.
		KvpNode errorNode = new KvpNode(RciProtocolV2.EM_ERROR_ELEMENT);
		errorNode.setAttribute(RciProtocolV2.EM_EE_ID_ATTR, String.valueOf(id));

		KvpNode descNode = new KvpNode(RciProtocolV2.EM_EE_DESC_ELEM);
		descNode.setStringValue(description);
		errorNode.addChild(descNode);

		Iterator itr = hints.iterator();
		while(itr.hasNext())
		{
			KvpNode hintNode = new KvpNode(RciProtocolV2.EM_EE_HINT_ELEM);
			hintNode.setStringValue((String)itr.next());
			errorNode.addChild(hintNode);
		}
		return errorNode;
	}
}
