package com.pelviza.config.core;

/**
 * <P>
 * An RCI command: its parameters (the command element) and the result of its latest run.
 * </P>
 */
public interface RciCommand
{
	/**
	 * @return the command's element name, such as query_setting or device_mgr
	 */
	public String getName();

	/**
	 * @return the command element; for RCI 1.1 its children are the groups
	 */
	public KvpNode getParameters();

	/**
	 * @return the current RciCommandResultImpl
	 */
	public Object getResult();

	/**
	 * Used for errors the caller can describe itself, such as a missing device parameter.
	 */
	public void addError(RciCommandError error);

	/**
	 * The servlet uses this for exceptions it does not handle more specifically.
	 */
	public void addProcessingError(Exception ex);

	public boolean hasErrors();

	/**
	 * @return the current result data, or null before the first run
	 */
	public KvpNode getResultData();

	/**
	 * @return the current error data, or null before the first run
	 */
	public KvpNode getErrorData();
}
