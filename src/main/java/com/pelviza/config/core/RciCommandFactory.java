/*
 * Builds the command object for one parsed RCI request. create(Node) takes the root's last element
 * child as the command and reads the root's version attribute to choose a protocol. Version "1.1"
 * maps the command name straight to a v1 class. Version "2.0" first authenticates the caller from
 * the HTTP Authorization header, then looks up that administrator's namespace and checks that it
 * exists. Only after those checks does it build a v2 manager scoped to that namespace.
 * create(String) parses raw XML and routes by root tag; unmatched versions or command names become
 * RciUnknownCommand, and only an unrecognized root tag throws.
 */
package com.pelviza.config.core;

import com.Ostermiller.util.Base64;
import com.pelviza.config.util.XmlHelper;

import java.io.IOException;
import java.util.List;

import net.embr.dp.apicomp.ServerInfo;
import net.embr.dp.apisrvint.AdminIdentity;
import net.embr.dp.apisrvint.Administrator;
import net.embr.dp.apisrvint.AuthenticationManager;
import net.embr.dp.apisrvint.GroupManager;
import net.embr.dp.apisrvint.GroupManagerException;
import net.embr.dp.db.ConfigDB;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RciCommandFactory
{

	/**
	 * Returns null only when root has no element child; every other path yields a command object,
	 * including error commands for failed v2 checks.
	 */
	public static RciCommand create(Node root) throws IOException
	{
		RciCommandImpl cmdImpl = null;
		Node rciCommand = null;

		//Extract RCI document command (last element child)
		NodeList cmds = root.getChildNodes();
		// Each element child overwrites rciCommand, so the last one wins and text, whitespace and
		// comment nodes are skipped; for <rci_request><a/><b/></rci_request> the command is b.
		for(int i = 0; i < cmds.getLength(); i++)
		{
			Node node = cmds.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE)
				rciCommand = node;
		}
		if(rciCommand == null) return null;
		String cmdName = rciCommand.getNodeName();

		//Extract version
		String version = null;
		NamedNodeMap attrs = root.getAttributes();
		Node attr = attrs.getNamedItem("version");
		if(null != attr)
			version = attr.getNodeValue();
		// A missing or empty version attribute is treated as "1.1", so unversioned requests take
		// the v1 path.
		if(null == version || 0 >= version.length())
			version = "1.1";

		if(version.equals("1.1")) //RCI version 1.x
		{
			if(cmdName.equals("query_setting"))
				cmdImpl = new RCIv1QuerySetting(rciCommand);
			else if(cmdName.equals("set_setting"))
				cmdImpl = new RCIv1SetSetting(rciCommand);
			else if(cmdName.equals("query_state"))
				cmdImpl = new RCIv1QueryState(rciCommand);
			else if(cmdName.equals("set_state"))
				cmdImpl = new RCIv1SetState(rciCommand);
			else if(cmdName.equals("reboot"))
				cmdImpl = new RCIv1Reboot(rciCommand);
			else if(cmdName.equals("set_factory_default"))
				cmdImpl = new RCIv1SetFactoryDefault(rciCommand);
			else if(cmdName.equals("rci_backup"))
				cmdImpl = new RCIv1Backup(rciCommand);
			else{
				cmdImpl = new RciUnknownCommand(rciCommand);
			}
		}
		else if(version.equals(RciProtocolV2.PROTOCOL_VERSION_VALUE)) //RCI version 2.x
		{
			boolean isAuthenticated = false;
			boolean isNameSpaceAssigned = false;
			boolean isNameSpaceExist = false;
			String nameSpace = "";
			
			String user = null;
			String pass = null;
			String authHeaderVal = RPCAuthJavaProvider.getRequest().getHeader("Authorization");
			if(authHeaderVal != null){
				int spaceIndex = authHeaderVal.indexOf(" ");
				if(spaceIndex >= 0){
					// The scheme word before the first space is dropped and the rest is
					// Base64-decoded into a "user:password" string; a header with no space leaves
					// user null.
					String authorization = authHeaderVal.substring(spaceIndex); //strip the auth scheme
					String usrPwdStr = new String( Base64.decode(authorization));
					int colonIndex = usrPwdStr.indexOf(":");
					// Splits at the first colon, so the password may contain colons: "ann:a:b"
					// gives user "ann" and pass "a:b"; without a colon user stays null and
					// authentication is skipped.
					if(colonIndex >= 0){
						user = usrPwdStr.substring(0, colonIndex);
						pass = usrPwdStr.substring(colonIndex+1, usrPwdStr.length());
					}
				}
			}
			
			if(user != null){
	           	System.out.println("Request received from " + user);
	           	
				AdminIdentity adminId = new AdminIdentity(user, pass);		
				isAuthenticated = AuthenticationManager.getInstance().authenticate(adminId);
			}
			if(isAuthenticated){
				// Only the user named "admin" skips the administrator lookup and keeps the empty
				// namespace; a user whose ID is not in the list leaves both flags false and gets
				// RCIv2UserSpaceNotAssigned.
				if(!"admin".equals(user)){
					ConfigDB confdb = new ConfigDB();          
					List administrators = confdb.administrator.getList();
					for(int i =0;i<administrators.size();i++){
						Administrator admin = (Administrator)administrators.get(i);
						if(user.equals(admin.getUserID())){
							nameSpace = admin.getAdminSpace();
							// A root assignment counts as existing without a group check and is
							// reset to "" so servers get the same unscoped value as admin; an
							// empty admin space leaves the user unassigned.
							if("/".equals(nameSpace)){ //Assigned root /
								isNameSpaceAssigned = true;
								isNameSpaceExist = true; //dont check if exists
								nameSpace = "";
							}else if(!"".equals(nameSpace)){	//Assigned a namespace				
								isNameSpaceAssigned = true;
								isNameSpaceExist = doesNameSpaceExist(nameSpace);
							}
							break;
						}
					}
				}else{ //admin is allowed default access
					isNameSpaceAssigned = true;
					isNameSpaceExist = true;
				}
			}
			
			// Checks run in a fixed order: authentication, then assignment, then existence, so a
			// caller failing several gets only the earliest error.
			if(!isAuthenticated){				
				cmdImpl = new RCIv2UserNotAuthenticated(rciCommand, new RCIv2ErrorMgrServer());				
			}else if(!isNameSpaceAssigned){
				cmdImpl = new RCIv2UserSpaceNotAssigned(rciCommand, new RCIv2ErrorMgrServer());
			}else if(!isNameSpaceExist){
				cmdImpl = new RCIv2UserSpaceDoesNotExist(rciCommand, new RCIv2ErrorMgrServer());
			}else{			
				// Each v2 manager gets a server strategy built with the caller's nameSpace, the
				// device type manager through setStrategy after construction and the others
				// through their constructors.
				if(cmdName.equals(RciProtocolV2.DEVICE_TYPE_MGR_TARGET))	{
					cmdImpl = new RCIv2DeviceTypeMgr(rciCommand);
					((RciCommandImplV2)cmdImpl).setStrategy(new RCIv2DeviceTypeMgrServer(nameSpace));
				}else if(cmdName.equals(RciProtocolV2.DEVICE_MGR_TARGET)){
					cmdImpl = new RCIv2DeviceMgr(rciCommand, new RCIv2DeviceMgrServer(nameSpace));
				}else if(cmdName.equals(RciProtocolV2.GROUP_MGR_TARGET)){
					cmdImpl = new RCIv2GroupMgr(rciCommand, new RCIv2GroupMgrServer(nameSpace));
				}else if(cmdName.equals(RciProtocolV2.REPORT_MGR_TARGET)){
					cmdImpl = new RCIv2ReportMgr(rciCommand, new RCIv2ReportMgrServer(nameSpace));			
				}else{
					cmdImpl = new RciUnknownCommand(rciCommand);
				}
			}
		}
		else
		{
			cmdImpl = new RciUnknownCommand(rciCommand);
		}

		return cmdImpl;
	}

	/**
	 * The document's first child is the root: rci_request goes through create(Node) and so may
	 * return null, a bare rci_backup root becomes RCIv1Backup directly, and any other tag throws.
	 */
	public static RciCommand create(String xml) throws Exception
	{
		RciCommand c = null;

		Node parsedXml = XmlHelper.parseDocument(xml).getFirstChild();
		String rootTag = parsedXml.getNodeName();

		if(rootTag.equals("rci_request"))
			c = RciCommandFactory.create(parsedXml);
		else if(rootTag.equals("rci_backup"))
			c = new RCIv1Backup(parsedXml);
		else
			throw new Exception("Unrecognized RCI document header. Root tag = " + rootTag);

		return c;
	}
	
	/**
	 * True only when the GroupManager extension's name list for the namespace contains the
	 * namespace itself; any exception yields false, which the caller reports as
	 * RCIv2UserSpaceDoesNotExist.
	 */
	private static boolean doesNameSpaceExist(String grpNameSpace){
		boolean nameSpaceExists = false;
		GroupManager grpMgr;
		try {
			grpMgr = (GroupManager)ServerInfo.getInstance().getExtension("GroupManager");
			List nameSpaceList = grpMgr.getGroupNames(grpNameSpace);
			if(nameSpaceList.contains(grpNameSpace))
				nameSpaceExists = true;
		} catch (GroupManagerException e) {			
			//Dont do anything
		}catch (Exception e) {			
			//Dont do anything
		}
		
		return nameSpaceExists;
	}
}
