package com.pelviza.dms.alarms;

import com.pelviza.dms.snmp.DeviceNotification;
import com.pelviza.dms.snmp.DigiSnmpConstants;

import java.io.IOException;
import java.net.InetAddress;

import net.embr.util.PropertiesManager;
import net.embr.util.log.Log;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Sends a {@link DeviceNotification} as an SNMPv2c trap to the receiver named in the settings:
 * sysUpTime, snmpTrapOID (the notification's trap OID) and the device ID (under
 * {@link DigiSnmpConstants#DIGI_DID_DEVICE_ID}).
 */
public class SnmpNtfyAlarmAction implements AlarmAction
{
	private static final String SNMP_HOST_PROP = "devmgmtservices.alarms.snmp.host";
	private static final String SNMP_PORT_PROP = "devmgmtservices.alarms.snmp.port";
	private static final String SNMP_COMMUNITY_PROP = "devmgmtservices.alarms.snmp.community";
	// sysUpTime in the traps counts from the loading of this class
	private static final long START_TIME = System.currentTimeMillis();
	
	private DeviceNotification notification;
	
	/**
	 * @param notification the trap to send; null (an alarm type without a trap) sends nothing
	 */
	public SnmpNtfyAlarmAction(DeviceNotification notification)
	{
		this.notification = notification;
	}
	
	/**
	 * Sends the trap; a failure is logged.
	 * 
	 * @see com.pelviza.dms.alarms.AlarmAction#execute()
	 */
	public void execute()
	{
		if (notification == null) {
			Log.log(this, "No SNMP trap defined for this alarm type; none sent.", 4, 66);
			return;
		}
		PropertiesManager pm = PropertiesManager.getInstance();
		String host = pm.getProperty(SNMP_HOST_PROP, "127.0.0.1");
		int port = pm.getIntProperty(SNMP_PORT_PROP, 162);
		String community = pm.getProperty(SNMP_COMMUNITY_PROP, "public");
		
		Snmp snmp = null;
		try {
			PDU pdu = new PDU();
			// An SNMPv2 trap PDU must carry sysUpTime and then snmpTrapOID as its first two
			// bindings, in that order.
			pdu.setType(PDU.TRAP);
			pdu.add(new VariableBinding(SnmpConstants.sysUpTime, 
					new TimeTicks((System.currentTimeMillis() - START_TIME) / 10)));
			pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, 
					new OID(notification.getTrapOid())));
			pdu.add(new VariableBinding(new OID(DigiSnmpConstants.DIGI_DID_DEVICE_ID), 
					new OctetString(notification.getDeviceId())));
			
			CommunityTarget target = new CommunityTarget(
					new UdpAddress(InetAddress.getByName(host), port), new OctetString(community));
			// Must stay version2c to match the v2 trap PDU type set above.
			target.setVersion(SnmpConstants.version2c);
			
			// Each trap opens its own UDP transport, which is closed in the finally block. A trap
			// waits for no response.
			snmp = new Snmp(new DefaultUdpTransportMapping());
			snmp.send(pdu, target);
		} catch (Exception e) {
			// notification is known not to be null here, so the log can name the OID.
			Log.log(this, "SNMP trap " + notification.getTrapOid() + " for " 
					+ notification.getDeviceId() + " not sent: " + e.toString(), 4, 66);
		} finally {
			// snmp is still null if the failure came before it was created, and then there is
			// nothing to close.
			if (snmp != null) {
				try {
					snmp.close();
				} catch (IOException e) {
					// nothing more to do
				}
			}
		}
	}
}
