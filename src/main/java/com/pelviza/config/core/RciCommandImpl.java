package com.pelviza.config.core;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Node;

/**
 * <P>
 * Base of the RCI commands. A command can be run again; each run starts with createResult() and
 * the command's result is that of its latest run.
 * </P>
 */
public abstract class RciCommandImpl
	implements RciCommand
{
	private final KvpNode parameters;
	/**
	 * Stays null until the first run, or until a call that records data or errors creates it; the
	 * read methods below treat null as "no result yet".
	 */
	private RciCommandResultImpl result = null;

	/**
	 * @param parameters - the command element
	 */
	protected RciCommandImpl(KvpNode parameters)
	{
		this.parameters = parameters;
	}

	/**
	 * @param command - the command element of an RCI document
	 */
	protected RciCommandImpl(Node command)
	{
		this(KvpNode.parse(command));
	}

	/**
	 * @param element - the command's element name
	 * @param groups - a node whose children become the command's children, or null
	 */
	protected RciCommandImpl(String element, KvpNode groups)
	{
		this(new KvpNode(element));
		if(null != groups)
		{
			// The children are gathered into a list first and then added one by one under the new
			// command element.
			ArrayList kids = new ArrayList();
			groups.getChildren(kids);
			Iterator itr = kids.iterator();
			while(itr.hasNext())
				parameters.addChild((KvpNode)itr.next());
		}
	}

	public String getName()
	{
		return parameters.getName();
	}

	public KvpNode getParameters()
	{
		return parameters;
	}

	/**
	 * Starts a fresh result for a new run.
	 */
	public void createResult()
	{
		result = new RciCommandResultImpl();
	}

	/**
	 * @return the current RciCommandResultImpl (a fresh one when the command has not run)
	 */
	public Object getResult()
	{
		return currentResult();
	}

	public void setResultData(KvpNode resultData)
	{
		currentResult().setResultData(resultData);
	}

	public void addError(RciCommandError error)
	{
		currentResult().addError(error);
	}

	public void addProcessingError(Exception ex)
	{
		currentResult().addError(RciCommandResultImpl.toError(ex));
	}

	public boolean hasErrors()
	{
		// Unlike the recording methods, these readers never create a result: before any run they
		// give false or null.
		return (null != result) && result.hasErrors();
	}

	public KvpNode getResultData()
	{
		return (null == result) ? null : result.getResultData();
	}

	public KvpNode getErrorData()
	{
		return (null == result) ? null : result.getErrorData();
	}

	private RciCommandResultImpl currentResult()
	{
		// Creating the result on first use lets data and errors be recorded on a command whose
		// createResult was never called.
		if(null == result)
			createResult();
		return result;
	}
}
