package com.pelviza.config.core;

/**
 * <P>
 * The server strategy for RCI 2.0 requests that fail authorisation: the result is the rci_error
 * for the failure.
 * </P>
 */
public class RCIv2ErrorMgrServer
	extends RCIv2ServerStrategy
{
	public RCIv2ErrorMgrServer()
	{
		// An empty namespace, as the failure result involves no user space.
		super("");
	}

	public void execute(RciCommand command)
	{
		String id;
		String desc;
		if(command instanceof RCIv2UserNotAuthenticated)
		{
			id = RciProtocolV2.EM_EE_ID_USER_NOT_AUTHENTICATED;
			desc = "User not authenticated";
		}
		else if(command instanceof RCIv2UserSpaceNotAssigned)
		{
			id = RciProtocolV2.EM_EE_ID_USER_SPACE_NOT_ASSIGNED;
			desc = "User space not assigned";
		}
		else
		{
			// Any other command type is reported as a user space that does not exist.
			id = RciProtocolV2.EM_EE_ID_USER_SPACE_DOES_NOT_EXIST;
			desc = "User space does not exist";
		}

		RciCommandImpl impl = (RciCommandImpl)command;
		impl.createResult();
		// The protocol id constants are Strings, parsed here into the int code.
		impl.addError(new RciCommandError(command.getName(), Integer.parseInt(id), 1, desc));
	}
}
