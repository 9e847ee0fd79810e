/*
 * Wraps one AlarmAction for one device so it can run either as the normal alarm or as a reconnect
 * notice. execute runs the wrapped action and then notifies the listeners. executeReconnectAction
 * picks a variant by the wrapped action's type and notifies no one. wrapActions builds one wrapper
 * per action, all sharing one device ID and an optional listener.
 */
package com.pelviza.dms.alarms;

import com.pelviza.dms.snmp.ManagementLinkUp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ReconnectAction implements AlarmAction  {

	private AlarmAction action;
	private String deviceID;
	/**
	 * Raw list of AlarmActionListener objects; every access locks on the list itself.
	 */
	private ArrayList listeners;
	
	public ReconnectAction(AlarmAction action, String deviceID) {
		this.action = action;
		this.deviceID = deviceID;
		this.listeners = new ArrayList();
	}
	
	/**
	 * @see com.pelviza.dms.alarms.AlarmAction#execute()
	 */
	public void execute() {
		action.execute();
		// Listeners run only after the wrapped action returns; if execute throws, none are
		// notified.
		notifyActionCompleted();
	}

	/**
	 * there are some actions that have specific actions to take
	 * when a device reconnects.
	 */
	public void executeReconnectAction() {
		if (action instanceof EmailAlarmAction) {
			EmailAlarmAction emailAction = (EmailAlarmAction)action;
			// The leading newline makes indentBody indent the old subject too, so subject S and
			// body B become lines S and B, each prefixed by four spaces.
			String origBody = "\n" + emailAction.getSubject() + "\n" + emailAction.getBody();
			// The wrapped email action itself is rewritten, so any later call on it sees the
			// reconnect subject and body.
			emailAction.setBody("Reconnected device notification corresponding to the previous alarm:\n" + 
								indentBody(origBody));
			emailAction.setSubject("Reconnected device notification" + " (" + deviceID + ")");
			emailAction.execute();
		} else if (action instanceof SnmpNtfyAlarmAction) {
			// Sends a fresh link-up notification for this device instead of repeating the original
			// trap.
			new SnmpNtfyAlarmAction(new ManagementLinkUp(deviceID)).execute();
		} else if (action instanceof NullAlarmAction) {
			action.execute(); // do "nothing"
		} else {
			action.execute();
		}
	}

	private String indentBody(String body) {
		final String indent = "    ";
		char[] buffer = new char[body.length() + 50];
		body.getChars(0, body.length(), buffer, 0);
		StringBuffer indented = new StringBuffer();
		int i = 0;
		// The buffer is 50 chars longer than the text and new arrays are zero-filled, so a '\0'
		// follows the copied text and ends the scan.
		while (buffer[i] != '\0') {
			if (buffer[i] == '\n') {
				indented.append("\n" + indent);
			} else {
				indented.append(buffer[i]);
			}
			i++;
		}
		return indented.toString();
	}
	
	/**
	 * 
	 * @param deviceID
	 * @param originalActions - collection of AlarmAction objects
	 * @return collection of ReconnectAction objects wrapping the originalActions collection
	 */
	public static Collection wrapActions(String deviceID, Collection originalActions) {
		return wrapActions(deviceID, originalActions, null);
	}

	/**
	 * 
	 * @param deviceID
	 * @param originalActions
	 * @param listener - listener to add to each ReconnectAction
	 * @return collection of ReconnectAction objects wrapping the originalActions collection
	 */
	public static Collection wrapActions(String deviceID, 
			                             Collection originalActions,
                                         AlarmActionListener listener) {
		ArrayList wrapped = new ArrayList(originalActions.size());
		Iterator iter = originalActions.iterator();
		while (iter.hasNext()) {
			// Each element must be an AlarmAction or the cast throws ClassCastException; the
			// result keeps the source iterator's order.
			ReconnectAction wrapper = new ReconnectAction((AlarmAction)iter.next(), deviceID);
			if (listener != null) {
				wrapper.addListener(listener);
			}
			wrapped.add(wrapper);
		}
		return wrapped;
	}
	
	public String getDeviceID() {
		return deviceID;
	}

	public void addListener(AlarmActionListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeListener(AlarmActionListener listener) {
		synchronized (this.listeners) {
			this.listeners.remove(listener);
		}
	}
	
	public void notifyActionCompleted() {
		synchronized (listeners) {
			Iterator iter = listeners.iterator();
			while (iter.hasNext()) {
				AlarmActionListener listener = (AlarmActionListener)iter.next();
				listener.actionCompleted(this);
			}
		}
	}
}
