package com.pelviza.config.core;

import com.pelviza.config.util.SystemLog;
import com.pelviza.dms.DeviceNotProvisionedException;
import com.pelviza.dms.SoftDeviceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <P>
 * The servlet that the host maps to devmgmtservices. It reads the RCI document from the body of a
 * POST request, runs its command and writes the rci_reply. An RCI 2.0 command runs through its
 * server strategy; an RCI 1.1 command runs on the device named by the request parameter device.
 * </P>
 */
public class RPCAuthJavaProvider
	extends HttpServlet
{
	private static final String DEVICE_PARAM = "device";
	private static final String DEFAULT_VERSION = "1.1";
	private static final String ENCODING = "UTF-8";

	/**
	 * Lets code without the request in its parameters reach it through getRequest while doPost
	 * runs on this thread.
	 */
	private static final ThreadLocal REQUEST = new ThreadLocal();

	/**
	 * @return the request that the current thread is serving, or null
	 */
	public static HttpServletRequest getRequest()
	{
		return (HttpServletRequest)REQUEST.get();
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		REQUEST.set(request);
		try
		{
			String encoding = request.getCharacterEncoding();
			// The body is decoded with the request's charset, or UTF-8 when the request names
			// none.
			String xml = new String(readBody(request.getInputStream()), (null == encoding) ? ENCODING : encoding);
			String reply = process(xml, request.getParameter(DEVICE_PARAM));

			response.setContentType("text/xml; charset=" + ENCODING);
			Writer out = response.getWriter();
			out.write(reply);
			out.flush();
		}
		finally
		{
			// Cleared in finally because servlet threads are reused, so a later request never sees
			// this one.
			REQUEST.set(null);
		}
	}

	/**
	 * @return the rci_reply to the RCI document
	 */
	private String process(String xml, String deviceId)
	{
		RciCommand command;
		try
		{
			command = RciCommandFactory.create(xml);
			if(null == command)
				throw new Exception("No command in the RCI document");
		}
		catch(Exception ex)
		{
			String desc = (null == ex.getMessage()) ? ex.toString() : ex.getMessage();
			// The document could not be read, so its version is unknown and the reply uses the
			// default 1.1.
			KvpNode errorNode = new RciCommandError("", Integer.parseInt(RciProtocolV2.EM_EE_ID_LOAD_FAILED_INVALID_XML),
				1, "Invalid RCI document: " + desc).toNode();
			return reply(DEFAULT_VERSION, errorNode);
		}

		String version = DEFAULT_VERSION;
		if(command instanceof RciCommandImplV2)
		{
			version = RciProtocolV2.PROTOCOL_VERSION_VALUE;
			try
			{
				((RciCommandImplV2)command).execute();
			}
			catch(Exception ex)
			{
				// The failure is logged and becomes the command's error, so a reply is still
				// written.
				SystemLog.log("RCI command " + command.getName() + " failed", ex);
				command.addProcessingError(ex);
			}
		}
		else if(command instanceof RciUnknownCommand)
		{
			// An unknown command is not run; the reply takes the version the document asked for.
			version = ((RciUnknownCommand)command).getVersion();
		}
		else
		{
			runOnDevice(command, deviceId);
		}

		// Result data comes before error data; either may be absent.
		KvpNode commandNode = new KvpNode(command.getName());
		if(null != command.getResultData())
			commandNode.addChild(command.getResultData());
		if(null != command.getErrorData())
			commandNode.addChild(command.getErrorData());
		return reply(version, commandNode);
	}

	/**
	 * Runs an RCI 1.1 command on the device; failures become the command's errors.
	 */
	private void runOnDevice(RciCommand command, String deviceId)
	{
		// Both a missing and an empty device parameter are rejected before any device lookup.
		if(null == deviceId || 0 == deviceId.length())
		{
			command.addError(new RciCommandError("", 1, 1,
				"DeviceIdNotSpecifiedException: request parameter " + DEVICE_PARAM + " is missing."));
			return;
		}
		try
		{
			SoftDeviceManager.getInstance().getSoftDevice(deviceId).doCommand(command);
		}
		catch(DeviceNotProvisionedException ex)
		{
			command.addError(new RciCommandError("", 302, 1, "Device not provisioned"));
		}
		catch(Exception ex)
		{
			SystemLog.log("RCI command " + command.getName() + " on " + deviceId + " failed", ex);
			command.addProcessingError(ex);
		}
	}

	private static String reply(String version, KvpNode content)
	{
		KvpNode replyNode = new KvpNode("rci_reply");
		replyNode.setAttribute("version", version);
		replyNode.addChild(content);
		return replyNode.toXml();
	}

	private static byte[] readBody(InputStream in)
		throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The whole body is read to end of stream in 4096-byte chunks.
		byte[] buf = new byte[4096];
		int len;
		while(-1 != (len = in.read(buf)))
			body.write(buf, 0, len);
		return body.toByteArray();
	}
}
