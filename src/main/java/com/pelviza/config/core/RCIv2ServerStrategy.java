package com.pelviza.config.core;

/**
 * <P>
 * Base of the RCI 2.0 server strategies: each carries out the commands of one RCI 2.0 target for
 * the user namespace it was created for.
 * </P>
 */
public abstract class RCIv2ServerStrategy
{
	/**
	 * The requesting user's namespace; empty for all devices.
	 */
	protected String userNamespace;

	public RCIv2ServerStrategy(String userNamespace)
	{
		// Kept as given; subclasses pass it on when they pick out the user's devices.
		this.userNamespace = userNamespace;
	}

	/**
	 * Carries out the command and leaves its outcome in the command's result.
	 */
	public abstract void execute(RciCommand command);

	/**
	 * Answers a command that the target does not know:
	 * &lt;NODE_NAME&gt;&lt;rci_error id="1"&gt;&lt;desc&gt;CommandNotRecognizedException.&lt;/desc&gt;&lt;/rci_error&gt;&lt;/NODE_NAME&gt;
	 *
	 * @param node - the unknown command node
	 * @param command - the RCI 2.0 command being executed
	 */
	protected void doGenericUnrecognized(KvpNode node, RciCommandImpl command)
	{
		KvpNode commandNode = new KvpNode(node.getName());
		// The error names the unknown node and has id 1.
		commandNode.addError(new RciCommandError(node.getName(), 1, 1, "CommandNotRecognizedException."));
		setResult(command, commandNode);
	}

	/**
	 * Starts a fresh result for the command, with the command node as its result data.
	 */
	protected static void setResult(RciCommandImpl command, KvpNode commandNode)
	{
		// The command node is wrapped in an unnamed node, which becomes the result data.
		KvpNode result = new KvpNode();
		result.addChild(commandNode);

		// createResult comes first so the data lands on the new result, replacing anything set
		// before.
		command.createResult();
		command.setResultData(result);
	}
}
