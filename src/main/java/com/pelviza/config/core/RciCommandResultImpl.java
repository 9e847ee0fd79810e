package com.pelviza.config.core;

/**
 * <P>
 * The result of one run of an RCI command: the result data and the error data, a container of
 * rci_error nodes.
 * </P>
 */
public class RciCommandResultImpl
{
	/**
	 * Not final, since setResultData replaces it; it may then be null, which hasErrors allows for.
	 */
	private KvpNode resultData = new KvpNode();
	private final KvpNode errorData = new KvpNode();

	/**
	 * Creates an empty result.
	 */
	public RciCommandResultImpl()
	{
	}

	/**
	 * Creates a result holding the error that the exception stands for.
	 *
	 * @param command - the command that failed, or null (not used)
	 * @param ex - the failure
	 */
	public RciCommandResultImpl(RciCommand command, Exception ex)
	{
		addError(toError(ex));
	}

	/**
	 * @return the error with id 1 and the exception's message (or the exception) as description
	 */
	static RciCommandError toError(Exception ex)
	{
		String desc = ex.getMessage();
		// An empty message counts as none, so the exception's own text is used instead.
		if(null == desc || 0 == desc.length())
			desc = ex.toString();
		// Errors built from an exception always have id 1 and an empty element name.
		return new RciCommandError("", 1, 1, desc);
	}

	public KvpNode getResultData()
	{
		return resultData;
	}

	public void setResultData(KvpNode resultData)
	{
		this.resultData = resultData;
	}

	public KvpNode getErrorData()
	{
		return errorData;
	}

	public void addError(RciCommandError error)
	{
		errorData.addError(error);
	}

	/**
	 * @return true when the error data or the result data holds an rci_error
	 */
	public boolean hasErrors()
	{
		return errorData.hasErrors() || ((null != resultData) && resultData.hasErrors());
	}
}
