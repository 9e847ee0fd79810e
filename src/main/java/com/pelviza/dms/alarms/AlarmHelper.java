package com.pelviza.dms.alarms;

import com.pelviza.config.core.KvpNode;
import com.pelviza.config.core.RCIv1QuerySetting;
import com.pelviza.config.core.RciCommandError;
import com.pelviza.config.core.RciProtocol;
import com.pelviza.dms.DeviceNotProvisionedException;
import com.pelviza.dms.SoftDevice;
import com.pelviza.dms.SoftDeviceManager;
import com.pelviza.dms.snmp.DeviceNotification;
import com.pelviza.dms.snmp.ExcessiveCellularData;
import com.pelviza.dms.snmp.LowRSSI;
import com.pelviza.dms.snmp.ManagementLinkDown;
import com.pelviza.dms.snmp.SerialDataPattern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Turns the queried alarm settings into Alarm objects with their actions and validates alarm
 * settings sent in a request; all methods are static.
 */
public class AlarmHelper 
{
	/**
	 * Based on the current alarm settings (using any appropriate private methods) it will 
	 * create the appropriate instances of {@link Alarm}s and return them as 
	 * {@link Collection}.
	 * 
	 * @param deviceID deviceID for which the alarms are being returned
	 * @param settings {@link KvpNode} representing the alarm settings. The structure is 
	 *            defined by the result of the query setting command on 
	 *            alarm.
	 * @param onlyEnabled true if disabled alarms should be left out
	 * @return Collection of {@link Alarm}s. Alarms that could not be fully parsed will
	 * 		   be returned as undefined alarms 
	 */
	public static Collection getAlarms(String deviceID, KvpNode settings, boolean onlyEnabled) 
	{
		ArrayList alarms = new ArrayList();
		
	    // Missing gpio or action groups are tolerated here; only the alarm group is required, and
	    // without it the result is an empty list.
	    KvpNode alarmsNode = settings.getGroup("mgmt_server_alarms");
	    KvpNode gpioAlarmsNode = settings.getGroup("gpio_alarm");
	    KvpNode actionsNode = settings.getGroup("mgmt_server_alarm_actions");
	    if (alarmsNode == null)
	        return alarms;
	    
        ArrayList children = new ArrayList();
	    alarmsNode.getChildren("alarm", children);
        for (Iterator iter = children.iterator(); iter.hasNext(); )
        {
            KvpNode alarm = ( KvpNode ) iter.next();
            // A null result means the alarm is disabled and onlyEnabled was set, so it is left out
            // entirely rather than returned as undefined.
            Alarm curAlarm = createAlarm(alarm, gpioAlarmsNode, onlyEnabled);
            if (curAlarm == null)
            	continue;
            // Actions are attached before the alarm is added, so callers always see a fully built
            // alarm.
            createAlarmActions(curAlarm, deviceID, alarm, actionsNode);
            alarms.add(curAlarm);
        }
		
		return alarms;
	}
	
	/**
	 * Creates an {@link Alarm} based on the various specified settings.
	 * 
	 * @param alarm		KvpNode representing the alarm settings
	 * @param gpioGroup KvpNode representing the gpio settings (used for device alarms)
	 * @param onlyEnabled true if the resulting alarm should only be included if enabled.
	 * 		  if true, when an alarm is disabled, null is returned 		 
	 * @return instance of {@link Alarm}. If the settings are incomplete or of an unknown
	 * 		   type, an {@link UndefinedAlarm} or {@link UndefinedDeviceAlarm} is returned
	 */
	private static Alarm createAlarm(KvpNode alarm, KvpNode gpioGroup, boolean onlyEnabled)
	{
		Alarm newAlarm = null;
		
		boolean enabled = true;
		String type = alarm.getAttribute("type");
        // Device alarms take their state and trigger from the gpio_alarm entry selected by
        // device_alarm_index, not from the alarm node itself.
        if (type.equalsIgnoreCase("device"))
        {
            
            // With no index or an empty one, the first gpio alarm (index 0) is used; a non-numeric
            // index throws NumberFormatException out of getAlarms.
            int alarmIndex = 0;
            KvpNode indexNode = alarm.getChild("device_alarm_index");
            if (indexNode != null && indexNode.getStringValue().length() > 0)
                alarmIndex = Integer.parseInt(indexNode.getStringValue());
            
        	// Without the gpio_alarm group the device alarm is undefined.
        	KvpNode gpioAlarm = gpioGroup == null ? null : gpioGroup.getChild("alarm", alarmIndex);
        	if (gpioAlarm != null)
        	{
        		// if requested and alarm disabled, just return null
    			KvpNode stateNode = gpioAlarm.getChild("state");
    		    // With no state node the alarm counts as enabled.
    		    if (stateNode != null)
    		        enabled = RciProtocol.parseOnOff(stateNode.getStringValue());
    		    if (onlyEnabled && !enabled)
    		    	return null;
	            
	            KvpNode triggerNode = gpioAlarm.getChild("trigger_mode");
	            if (triggerNode != null && triggerNode.getStringValue().length() > 0)
	            {
		            String trigerMode = triggerNode.getStringValue();
		            // rssi maps to lowrssi trap
		            if (trigerMode.equalsIgnoreCase("rssi"))
		            {
		                String period = null, rssi = null;
		                KvpNode periodNode = gpioAlarm.getChild("period");
		                if (periodNode != null)
		                    period = periodNode.getStringValue();
		                KvpNode rssiNode = gpioAlarm.getChild("rssi");
		                if (rssiNode != null)
		                    rssi = rssiNode.getStringValue();    
		                newAlarm = new RssiAlarm(period, rssi, alarmIndex, enabled);
		            }
		            // cell_data maps to excessivecellulardata trap
		            else if (trigerMode.equalsIgnoreCase("cell_data"))
		            {
		                String period = null, cellData = null, cellDataType = null;
		                
		                KvpNode periodNode = gpioAlarm.getChild("period");
		                if (periodNode != null)
		                    period = periodNode.getStringValue();
		    		    KvpNode cdtNode = gpioAlarm.getChild("cell_data_type");
		                if (cdtNode != null)
		                    cellDataType = cdtNode.getStringValue();
		                KvpNode cellDataNode = gpioAlarm.getChild("cell_data");
		                if (cellDataNode != null)
		                    cellData = cellDataNode.getStringValue();
		    			
		    			newAlarm = new CellDataAlarm(period, cellDataType, cellData, alarmIndex, enabled);
		    		}
		            // maps to serialdatapattern trap
		            else if (trigerMode.equalsIgnoreCase("pattern_match"))
		            {
		    			String port = null, matchString = null;
		                KvpNode portNode = gpioAlarm.getChild("port");
		                if (portNode != null)
		                    port = portNode.getStringValue();
		    		    KvpNode matchStringNode = gpioAlarm.getChild("match_string");
		                if (matchStringNode != null)
		                    matchString = matchStringNode.getStringValue();
		    			
		    			newAlarm = new PatternMatchAlarm(port, matchString, alarmIndex, enabled);
		    		}
	            	else 
	            	{
	                	// An unknown trigger mode keeps its name so the undefined alarm can report
	                	// it; an empty or missing mode uses the index-only form.
	                	newAlarm = new UndefinedDeviceAlarm(trigerMode, alarmIndex);
	            	}
	            } 
	            else 
	            	newAlarm = new UndefinedDeviceAlarm(alarmIndex);
	        }
        	else
        		newAlarm = new UndefinedDeviceAlarm(alarmIndex);
        }
        else
        {
        	// if requested and alarm disabled, just return null
			KvpNode stateNode = alarm.getChild("state");
		    if (stateNode != null)
		        enabled = RciProtocol.parseOnOff(stateNode.getStringValue());
		    if (onlyEnabled && !enabled)
		    	return null;
            if( type.equalsIgnoreCase("disconnected"))
            {
                String timeout = null;
                KvpNode timeoutNode = alarm.getChild("timeout");
                if (timeoutNode != null)
                    timeout = timeoutNode.getStringValue();
                                
                boolean notifyReconnected = false;
                KvpNode notifyNode = alarm.getChild("notify_reconnected");
                if (notifyNode != null)
                    notifyReconnected = RciProtocol.parseOnOff(notifyNode.getStringValue());
                
                // The timeout stays a string here; DisconnectedAlarm falls back to its default of
                // 0 when it does not parse.
                newAlarm = new DisconnectedAlarm(timeout, notifyReconnected, enabled);
            }
            else
            	newAlarm = new UndefinedAlarm("Undefined " + type + " alarm");
        }
		return newAlarm;
	}
	
    /**
     * Queries the alarm settings from the device.
     * 
     * @param deviceID device for which the alarm settings are queried
     * 
     * @return Resulting settings as KVPNode blocks, or null if the query reported errors.
     * 
     * @throws DeviceNotProvisionedException if the device is not provisioned
     */
    public static KvpNode queryAlarmSettings(String deviceID) throws DeviceNotProvisionedException
    {
        // The three empty groups name the settings to read; the query fills them in from the
        // device.
        SoftDevice sd = SoftDeviceManager.getInstance().getSoftDevice(deviceID);

        KvpNode alarmSettings = new KvpNode();
        alarmSettings.addChild(new KvpNode("mgmt_server_alarms"));
        alarmSettings.addChild(new KvpNode("mgmt_server_alarm_actions"));
        alarmSettings.addChild(new KvpNode("gpio_alarm"));
        
        RCIv1QuerySetting command = new RCIv1QuerySetting(alarmSettings);
        
        sd.doCommand(command);
        
        // Any error in the query discards the whole result, so callers see null rather than
        // partial settings.
        if (command.hasErrors())
            return null;
        else
            return command.getResultData();
    }
    	
    /**
     * Errors are collected into the errors node instead of being thrown; an error group is added
     * for each group present in the request, even when it holds no errors.
     */
    public static void validateAlarms(KvpNode requestData, KvpNode errors)
    {
		KvpNode alarmsNode = requestData.getGroup("mgmt_server_alarms");
		KvpNode actionsNode = requestData.getGroup("mgmt_server_alarm_actions");
		if (alarmsNode != null)
        {
		    KvpNode alarmErrors = new KvpNode("mgmt_server_alarms");
		    ArrayList children = new ArrayList();
		    alarmsNode.getChildren("alarm", children);
		    for( Iterator iter = children.iterator(); iter.hasNext(); )
		        validateAlarm( ( KvpNode ) iter.next(), alarmErrors);
		    errors.addChild(alarmErrors);
        }
		if (actionsNode != null)
        {
            boolean hasEmail = false;
            
            KvpNode actionErrors = new KvpNode("mgmt_server_alarm_actions");
            ArrayList children = new ArrayList();
            actionsNode.getChildren("action", children);
            for( Iterator iter = children.iterator(); iter.hasNext(); ) {
                KvpNode actionNode = ( KvpNode ) iter.next();
                String type = actionNode.getAttribute("type");
                // The email_from check runs only when some action is exactly of type email, since
                // only email actions use the shared sender address.
                if (type != null && type.equals("email"))
                    hasEmail = true;
                validateAction(actionNode, actionErrors);
            }
            if (hasEmail)
            {
                KvpNode fromNode = actionsNode.getChild("email_from");
                if ((fromNode == null) || (fromNode.getStringValue().length() == 0))
                {
                    RciCommandError error = new RciCommandError("mgmt_server_alarm_actions",
                            3, 1, "invalid or missing email FROM address");
                    error.addHint("email_from");
                    actionErrors.addError(error);
                }
            }
            errors.addChild(actionErrors);
		}
    }
    
    private static void validateAlarm(KvpNode alarmNode, KvpNode errors)
    {
        String type = alarmNode.getAttribute("type");
        // Only device and disconnected are accepted; other types are still checked below for their
        // action references.
        if (type == null || !(type.equals("device") || type.equals("disconnected")))
        {
            errors.addErrorNode(alarmNode, new RciCommandError("alarm",
                    1, 1, "invalid or missing alarm type"));
        }
        else
        {
            if (type.equals("disconnected"))
            {
                KvpNode stateNode = alarmNode.getChild("state");
                if (stateNode != null && !RciProtocol.isOnOff(stateNode.getStringValue()))
                {
                    RciCommandError error = new RciCommandError("alarm",
                            2, 1, "invalid alarm state");
                    error.addHint("state");
                    errors.addErrorNode(alarmNode, error);
                }

                KvpNode timeoutNode = alarmNode.getChild("timeout");
                if (timeoutNode != null)
                {
                    try {
                        // A negative timeout is sent through the same path as a non-numeric one so
                        // both give one error; for example "-5" and "abc" both fail.
                        if (Integer.parseInt(timeoutNode.getStringValue()) < 0)
                            throw new NumberFormatException();
                    } catch (NumberFormatException e) {
                        RciCommandError error = new RciCommandError("alarm",
                                3, 1, "invalid alarm timeout");
                        error.addHint("timeout");
                        errors.addErrorNode(alarmNode, error);
                    }
                }
            }
        }
        
        // Validate alarm actions
        ArrayList children = new ArrayList();
        // Action errors are gathered under a node with the alarm's index and merged only if there
        // are any, so valid alarms add nothing.
        KvpNode actionErrors = new KvpNode("alarm", "", alarmNode.getIndex());
        alarmNode.getChildren("action", children);
        for (Iterator iter = children.iterator(); iter.hasNext(); ) {
            KvpNode actionNode = ( KvpNode ) iter.next();
            try {
                // An action reference must be a non-negative integer, because createAlarmActions
                // parses it as an index into the action group.
                if (Integer.parseInt(actionNode.getStringValue()) < 0)
                    throw new NumberFormatException();
            } catch (NumberFormatException e) {
                actionErrors.addErrorNode(actionNode, new RciCommandError("action",
                        4, 1, "invalid alarm action reference"));
            }
        }
        if (actionErrors.hasErrors())
            errors.mergeChild(actionErrors);
    }
    
    private static void validateAction(KvpNode actionNode, KvpNode errors)
    {
        String actionType = actionNode.getAttribute("type");
        if (actionType == null)
        	errors.addErrorNode(actionNode, new RciCommandError("action",
                    1, 1, "invalid or missing alarm action type"));
        else if (actionType.equals("none"))
        {
            if (actionNode.getChildCount() > 0)
                errors.addErrorNode(actionNode, new RciCommandError("action",
                        5, 1, "alarm action type none but not empty"));
        }
        else if (actionType.equals("email"))
        {
	        KvpNode priorityNode = actionNode.getChild("priority");
	        if (priorityNode != null)
	        {
	            if (!( priorityNode.getStringValue().equalsIgnoreCase("high") ||
	            		priorityNode.getStringValue().equalsIgnoreCase("normal") ))
	            {
	                RciCommandError error = new RciCommandError("priority",
	                        2, 1, "invalid email priority");
	                error.addHint("priority");
	                errors.addErrorNode(actionNode, error);
	            }
	        }
	        
	        KvpNode detailsNode = actionNode.getChild("details");
	        if (detailsNode != null)
	        {
	            if (!RciProtocol.isOnOff(detailsNode.getStringValue()))
	            {
	                RciCommandError error = new RciCommandError("details",
	                        4, 1, "invalid email body details");
	                error.addHint("details");
	                errors.addErrorNode(actionNode, error);
	            }
	        }
        }
        else if (actionType.equals("snmptrap"))
        {
            // An snmptrap action takes no settings, so any child is reported with the same error
            // text as type none.
            if (actionNode.getChildCount() > 0)
                errors.addErrorNode(actionNode, new RciCommandError("action",
                		5, 1, "alarm action type none but not empty"));
        }
        else
        {
        	errors.addErrorNode(actionNode, new RciCommandError("action", 1, 
        			1, "invalid or missing alarm action type"));
        }
    }
    
    /**
     * This method parses the action references of an alarm and adds to the alarm the
     * {@link AlarmAction}s which when executed will carry out the configured actions.
     * 
     * @param alarm the alarm to which the actions are added
     * @param deviceID deviceID for which the alarm actions are generated (this is potentially used in 
     * 				   the content of the alarm actions)
     * @param alarmNode settings of the alarm holding the action references
     * @param alarmActionGroup configured alarm actions; if null nothing is added
     */
	private static void createAlarmActions(Alarm alarm, String deviceID, KvpNode alarmNode, KvpNode alarmActionGroup)
	{
		// Without an actions group no action can be resolved, so the alarm is left with no
		// actions.
		if (alarmActionGroup == null)
			return;
		
		// add all actions
        ArrayList children = new ArrayList();
        alarmNode.getChildren("action", children);
        for (Iterator iter = children.iterator(); iter.hasNext(); ) 
        {
            KvpNode actionRef = ( KvpNode ) iter.next();
            // A reference that does not parse throws NumberFormatException here; validateAlarm
            // rejects such references when they arrive in a request.
            KvpNode actionNode = alarmActionGroup.getChild("action", Integer.parseInt(actionRef.getStringValue()));
            if (actionNode == null)
            	// unknown action reference: ignore it
            	continue;

            String actionType = actionNode.getAttribute("type");
            AlarmAction action = null;
            if (actionType.equals("email"))
            	action = createEmailAction(deviceID, alarm, actionNode, alarmActionGroup);
            if (actionType.equals("snmptrap"))
            	action = createSnmpTrapAction(deviceID, alarm);
            
        	// Any other action type (none) adds a NullAlarmAction, so no null reaches AlarmTask.run.
        	if (action == null)
        		action = new NullAlarmAction();
        	alarm.addAction(action);
        }
	}
	
    private static AlarmAction createEmailAction(String deviceID, 
    		Alarm alarm, KvpNode actionNode, KvpNode alarmActionsNode)
    {
	    AlarmAction action = null;
	    String from = null, to = null, cc = null, subject = null, 
			priority = null;
	    StringBuffer body = new StringBuffer();
	    
	    // The sender comes from the group-level email_from and is shared by all email actions; the
	    // recipients come from the action.
	    KvpNode fromNode = alarmActionsNode.getChild("email_from");
	    if (fromNode != null)
	        from = fromNode.getStringValue();
	    KvpNode toNode = actionNode.getChild("to");
	    if (toNode != null)
	        to = toNode.getStringValue();
	    KvpNode ccNode = actionNode.getChild("cc");
	    if (ccNode != null)
	        cc = ccNode.getStringValue();
	    KvpNode subjectNode = actionNode.getChild("subject");
	    if (subjectNode != null)
	        subject = subjectNode.getStringValue();
	    
	    // generate a subject if none was specified: description + deviceid
        if (subject == null || subject.trim().length() == 0)
            subject = alarm.getDescription() + " (" + deviceID + ")";
	    
        // start with a possible specified body
	    KvpNode bodyNode = actionNode.getChild("body");
	    if (bodyNode != null) 
	    {
	        String bodyText = bodyNode.getStringValue();
	        if (bodyText != null && bodyText.trim().length() > 0)
	            body.append(bodyText);
	    }
	    
	    // add the deviceID
	    body.append("\n\nDevice: " + deviceID);
	    
	    // if details should be added, do so
	    KvpNode detailsNode = actionNode.getChild("details");
	    if (detailsNode != null && RciProtocol.parseOnOff(detailsNode.getStringValue()))
	        body.append(alarm.getDetails());
	    
	    // since we always add the deviceID, we will always have body text: add newline
	    body.append("\n");
	    
	    KvpNode priorityNode = actionNode.getChild("priority");
	    if (priorityNode != null)
	        priority = priorityNode.getStringValue();
	    action = new EmailAlarmAction(from, to, cc, subject, 
	            body.toString(), priority);
	    
	    return action;
    }
    
    /** Creates an SNMP notification action matching the type of the alarm. */
    private static AlarmAction createSnmpTrapAction(String deviceID, Alarm alarm)
    {
        // An alarm type not listed below leaves n null and the action is built with it.
        DeviceNotification n = null;

        if (alarm instanceof PatternMatchAlarm)
        	n = new SerialDataPattern(deviceID);
        else if (alarm instanceof RssiAlarm)
        	n = new LowRSSI(deviceID);
        else if (alarm instanceof DisconnectedAlarm)
        	n = new ManagementLinkDown(deviceID);
        else if (alarm instanceof CellDataAlarm)
        	n = new ExcessiveCellularData(deviceID);
        
        // create an action that sends the specific trap
        return new SnmpNtfyAlarmAction(n);
    }
}
