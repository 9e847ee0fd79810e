package com.pelviza.dms.alarms;

import com.pelviza.config.core.KvpNode;
import com.pelviza.dms.aic.AicManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.embr.dp.api.Context;
import net.embr.dp.db.ConfigDB;
import net.embr.dp.db.DeviceInformationManager;
import net.embr.monitor.Monitor;
import net.embr.monitor.MonitorListener;
import net.embr.monitor.datapoint.DataPoint;
import net.embr.rm.db.ManagedDeviceOffering;
import net.embr.rm.db.ManagedDeviceOfferingDB;
import net.embr.rm.db.ManagedDeviceOfferingSQLObj;
import net.embr.util.db.DisplayListManager;
import net.embr.util.db.Table2;
import net.embr.util.log.Log;

public class DeviceAlarmsManager implements MonitorListener
{
	/**
	 * Value in seconds, read as an integer; a non-numeric value makes initialize throw
	 * NumberFormatException before the monitor is created.
	 */
	private static final String INIT_DELAY_PROP = "device.alarms.manager.init.delay";	
	private static final String DEFAULT_INIT_DELAY = "3600"; // default value is 1 hour (in seconds)
	private static final String DISCONNECT_ALARM_KEY_SUFFIX = "_disconnected_alarm";
	private static DeviceAlarmsManager self = null;
	private static Monitor monitor = null;
	
	private HashMap reconnectionActions = new HashMap();
	
	/**
	 * Singleton instance of the this class
	 */
	public static synchronized DeviceAlarmsManager getInstance()
	{
		if (self == null)
			self = new DeviceAlarmsManager();
		return self;
	}

	/**
	 * This method must be called to initialize the Alarms manager. 
	 * It registers this instance as listener of the monitor and schedules the tracking
	 * of the devices that are not connected.
	 * 
	 * Delay: the tracking is not started right off the start but after the delay (in seconds)
	 *        configured by the system property {@link #INIT_DELAY_PROP}, by default 1 hour.
	 */
	public synchronized void initialize()
	{
		int initDelay = Integer.parseInt(System.getProperty(INIT_DELAY_PROP, DEFAULT_INIT_DELAY));
		
		try {
			monitor = new Monitor("DeviceManagementServices");
			monitor.setListener(this);
			Collection actions = new ArrayList();
			actions.add(new AlarmAction() {
	        	public void execute()
	        	{
	        		startTrackingDisconnectedDevices();
	        	}
			});
			// Tracking runs as a scheduled action, so disconnected devices are checked only after
			// the delay, not during startup.
			AlarmsManager.getInstance().schedule("DeviceAlarmsManager.initialize", actions, initDelay);
		} catch (Exception e) {
			Log.log(this, e, 2, 66);
		}
	}
	
	/**
	 * Terminates the {@link AlarmsManager}.
	 */
	public synchronized void terminate()
	{
		AlarmsManager alarmMgr = AlarmsManager.getInstance();
		
		alarmMgr.terminate();
	}

	/**
	 * Schedules the enabled disconnected alarms of the device identified by the given context.
	 */
	public synchronized void deviceDisconnected(Context context)
	{
		deviceDisconnected(context.getIdentifier().toString());
	}
	
	/**
	 * Schedules the enabled disconnected alarms of the given device.
	 *
	 * @param deviceID the ID of the device that just disconnected
	 */
	public synchronized void deviceDisconnected(String deviceID)
	{

		AlarmsManager alarmMgr = AlarmsManager.getInstance();
		
		// if there is already a disconnect alarm scheduled for this ID, 
		// it means we have a duplicate DISCONNECT event which is silently ignored.
		if (alarmMgr.hasScheduledTasks(deviceID + DISCONNECT_ALARM_KEY_SUFFIX))
			return;
		
		try {
			KvpNode alarmSettings = AlarmHelper.queryAlarmSettings(deviceID);
			// A failed settings query schedules nothing for this disconnect.
			if (alarmSettings == null) 
				return;
			Collection alarms = AlarmHelper.getAlarms(deviceID, alarmSettings, true /*only enabled*/);
			for (Iterator iter = alarms.iterator(); iter.hasNext();) {
				Alarm a = (Alarm) iter.next();
				if (a instanceof DisconnectedAlarm && a.isEnabled() && a.getActions() != null)
				{
					DisconnectedAlarm alarm = ( DisconnectedAlarm ) a;
					Collection actions = alarm.getActions();
					
					// wrap the actions so that a reconnection notification is armed once they completed
					if (alarm.isNotifyReconnect())
						actions = ReconnectAction.wrapActions(deviceID, alarm.getActions(), new AlarmActionListener() {
							public void actionCompleted(AlarmAction action){
								armReconnectionNotification(action);
							}
						});
					// The timeout is in minutes and scheduling takes seconds; for example a 15
					// minute timeout schedules at 900. All matching alarms share one key.
					alarmMgr.schedule(deviceID + DISCONNECT_ALARM_KEY_SUFFIX, actions, alarm.getTimeout()*60);
				}
			}
		}
		catch (Exception e) {
			Log.log(this, e);
		}
	}
	
	/**
	 * Cancels the disconnected alarms of the device identified by the given context and
	 * fires its armed reconnection notifications.
	 */
	public synchronized void deviceConnected(Context context)
	{
		// cancel any previously issued alarm for this device, since it just came online
		String deviceID = context.getIdentifier().toString();
		monitor.execute(context);
		// Cancelling by the suffixed key drops every pending disconnect alarm for the device, so a
		// short outage sends nothing.
		AlarmsManager.getInstance().cancel(deviceID + DISCONNECT_ALARM_KEY_SUFFIX);
		// fire any pre-configured device connection notifications registered for the given device.
		fireDeviceReconnectionNotifications(deviceID);
	}

	/**
	 * Schedules the actions of the enabled device alarm with the given index.
	 */
	public void fireDeviceAlarm(String deviceID, int alarmIndex)
	{
		try {
			KvpNode alarmSettings = AlarmHelper.queryAlarmSettings(deviceID);
			if (alarmSettings == null) 
				return;
			AlarmsManager alarmsManager = AlarmsManager.getInstance();

			Collection alarms = AlarmHelper.getAlarms(deviceID, alarmSettings, true /*only enabled*/);
			for (Iterator iter = alarms.iterator(); iter.hasNext();) {
				Alarm a = (Alarm) iter.next();
				if (a instanceof DeviceInitiatedAlarm)
				{
					DeviceInitiatedAlarm alarm = ( DeviceInitiatedAlarm ) a;
					if (alarm.getAlarmIndex() == alarmIndex 
							&& alarm.getActions() != null && alarm.isEnabled())
					{
						// Delay 0 runs the actions at once, keyed by the plain device ID, separate
						// from the disconnect key.
						alarmsManager.schedule(deviceID, alarm.getActions(), 0L);
					}
				}
			}
		} catch (Exception e) {
			Log.log(this, "Exception processing device alarm #" + alarmIndex + 
					" for " + deviceID + ": " + e.toString(), 
					2, 66);
		}
	}

	/**
	 * Register to the monitor of the DPServices for those metrics we are interested in
	 */
	public void deviceDataPoints(Context context, List dataPoints)
	{
		try {
			for (Iterator iterator = dataPoints.iterator(); iterator.hasNext();) 
			{
				DataPoint dp = (DataPoint) iterator.next();
				String metricName = dp.getName();
				// register an alarm action for the alarm state data points
				if(metricName.startsWith("AlarmState"))
				{
					// Each AlarmState data point registers a monitor action under its name.
					monitor.addAction(dp.getName(), new DeviceMonitorAlarmAction(), 0);
				}
			}
		} catch (Exception e) {
            Log.log(this,e,2, 66);
        }
	}

	// implemented for MonitorListener
	public boolean receivedValue(Context context, DataPoint dp, Object value)
	{
		return true;
	}

	// called when a wrapped disconnected alarm action completed
	public void armReconnectionNotification(AlarmAction action)
	{
		if (action instanceof ReconnectAction)
			addReconnectAction((ReconnectAction) action);
	}

	private void fireDeviceReconnectionNotifications(String deviceID)
	{
    	// Under the reconnectionActions lock: a disconnect action completing on the timer thread
    	// adds to the list.
    	synchronized (reconnectionActions) {
			Collection actionList = (Collection) reconnectionActions.get(deviceID); 
			if (actionList != null)
			{
				for (Iterator iter = actionList.iterator(); iter.hasNext();) 
				{
					ReconnectAction a = (ReconnectAction) iter.next();
					a.executeReconnectAction();
				}
				// Reconnection notices fire only once: the list is dropped after its actions run.
				removeReconnectActions(deviceID);
			}
		}
    }
	
	private void addReconnectAction(ReconnectAction action)
	{
    	synchronized (reconnectionActions) {
			Collection actionList = (Collection) reconnectionActions.get(action.getDeviceID());
			if (actionList == null){
				actionList = new ArrayList();
				reconnectionActions.put(action.getDeviceID(), actionList);
			}
			actionList.add(action);
		}
    }
    
	private void removeReconnectActions(String deviceID)
    {
    	synchronized (reconnectionActions) {
    		reconnectionActions.remove(deviceID);
    	}
    }
    
    private DeviceAlarmsManager()
    {
    	super();
    }
    
    /**
     * This method checks all the managed devices and starts tracking all the
     * devices that are not connected. The tracking is started by invoking {@link #deviceDisconnected(String)}
     * for each disconnected device.
     */
    private void startTrackingDisconnectedDevices()
    {
        // Gets the instance of the DeviceInformationManager
    	DeviceInformationManager dim = DeviceInformationManager.getInstance();

        ConfigDB configDB = new ConfigDB();
        Table2 table = new Table2(configDB, new ManagedDeviceOfferingDB());
        ManagedDeviceOfferingSQLObj tmpMDO = new ManagedDeviceOfferingSQLObj();
        
    	DisplayListManager dispListManager = new DisplayListManager(table, tmpMDO);
    	// Page size -1 is passed so the list is not cut to a single page of devices.
    	dispListManager.setPageSize(-1);
    	dispListManager.getItems();


        ArrayList managedDevices = ( ArrayList ) dispListManager.getItemsArray();
        for (int i=0; i<managedDevices.size(); i++) {
            ManagedDeviceOffering curDevice = ( ManagedDeviceOffering ) managedDevices.get(i);
            String deviceID = curDevice.getDeviceID();

            // skip aic enabled devices and connected devices
            if (AicManager.isAicEnabled(deviceID) || dim.isConnected(deviceID))
            	continue;
            
            // schedule the alarms for this disconnected device
            deviceDisconnected(deviceID);
        }
    }

}
