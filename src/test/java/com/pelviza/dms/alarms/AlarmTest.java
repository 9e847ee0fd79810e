/*
 * Tests the management server alarms end to end: a disconnected alarm sending email and SNMP
 * traps, GPIO device alarms, settings validation, alarm tracking at startup, and
 * AlarmHelper.getAlarms parsing. start runs a GreenMail SMTP server and an SNMP listener on ports
 * read from the properties resource. It writes a cached soft device file for dev3 and then boots
 * the host. Received traps are stored as "trapOID deviceID" strings, and awaitTrap polls for them.
 * No method order is set, so each test sets up the alarms it checks.
 */
package com.pelviza.dms.alarms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.pelviza.HostFixture;
import com.pelviza.config.core.KvpNode;
import com.pelviza.config.util.XmlHelper;
import com.pelviza.dms.snmp.DigiSnmpConstants;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Implementing the constants interface brings the DIGI_* trap and variable OIDs into scope without
 * qualification.
 */
public class AlarmTest implements DigiSnmpConstants
{
	/**
	 * Alarms refer to these actions by index in their action elements: 0 does nothing, 1 sends
	 * email, 2 sends an SNMP trap.
	 */
	static final String ACTIONS = "<mgmt_server_alarm_actions><email_from>dms@x.test</email_from>"
			+ "<action index=\"0\" type=\"none\"/><action index=\"1\" type=\"email\"><to>ops@x.test</to></action>"
			+ "<action index=\"2\" type=\"snmptrap\"/></mgmt_server_alarm_actions>";
	static GreenMail mail;
	static Snmp snmp;
	/**
	 * Synchronized because the SNMP listener thread adds entries while test threads read them.
	 */
	static List traps = Collections.synchronizedList(new ArrayList()); // "trap-OID device-ID"

	@BeforeAll
	public static void start() throws Exception
	{
		Properties p = new Properties();
		p.load(AlarmTest.class.getResourceAsStream("/devmgmtservices.properties"));
		mail = new GreenMail(new ServerSetup(Integer.parseInt(p.getProperty("devmgmtservices.alarms.smtp.port")),
				"127.0.0.1", "smtp"));
		mail.start();
		snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/"
				+ p.getProperty("devmgmtservices.alarms.snmp.port"))));
		snmp.addCommandResponder(new CommandResponder() {
			public void processPdu(CommandResponderEvent e)
			{
				PDU pdu = e.getPDU();
				// Each trap becomes its trap OID and device id joined by a space, the same form
				// that awaitTrap is given.
				traps.add(pdu.getVariable(SnmpConstants.snmpTrapOID) + " " + pdu.getVariable(new OID(DIGI_DID_DEVICE_ID)));
			}
		});
		snmp.listen();
		// dev3 (managed, not connected) has a disconnected alarm in its cached settings
		File cache = Files.createTempDirectory("alarms").toFile();
		// The file is written and its directory set before boot, so the alarm code finds dev3's
		// disconnected alarm with timeout 0 and action 2 at startup; startupTracking waits for its
		// link-down trap.
		Files.write(new File(cache, "dev3.xml").toPath(), ("<soft_device><settings><mgmt_server_alarms><alarm "
				+ "type=\"disconnected\"><timeout>0</timeout><action>2</action></alarm></mgmt_server_alarms>" + ACTIONS
				+ "<gpio_alarm/></settings></soft_device>").getBytes("UTF-8"));
		System.setProperty("devmgmtservices.softdevice.cache.dir", cache.getPath());
		System.setProperty("device.alarms.manager.init.delay", "1");
		HostFixture.boot();
	}

	@AfterAll
	public static void stop() throws Exception
	{
		mail.stop();
		snmp.close();
	}

	static String run(String id, String command) throws Exception
	{
		return HostFixture.rci2("device_mgr", "<do_commands><devices><device id=\"" + id + "\"/></devices><commands>"
				+ command + "</commands></do_commands>");
	}

	static void awaitTrap(String trap) throws Exception
	{
		// Polls up to 100 times at 100 ms, about 10 s, then fails and lists the traps received so
		// far.
		for (int i = 0; i < 100 && !traps.contains(trap); i++)
			Thread.sleep(100);
		assertTrue(traps.contains(trap), trap + " not in " + traps);
	}

	static String names(Collection c)
	{
		StringBuffer b = new StringBuffer();
		// Each simple class name is followed by a space, so expected strings end with a trailing
		// space.
		for (Iterator i = c.iterator(); i.hasNext(); )
			b.append(i.next().getClass().getSimpleName()).append(' ');
		return b.toString();
	}

	@Test
	public void disconnectedAlarm() throws Exception
	{
		HostFixture.console("connect dev1");
		// Timeout 0 with actions 0, 1 and 2 and notify_reconnected on: a disconnect sends one
		// email and a link-down trap, and a reconnect sends a second email and a link-up trap.
		run("dev1", "<set_setting><mgmt_server_alarms><alarm index=\"0\" type=\"disconnected\"><state>on</state>"
				+ "<timeout>0</timeout><notify_reconnected>on</notify_reconnected><action>0</action><action>1</action>"
				+ "<action>2</action></alarm></mgmt_server_alarms>" + ACTIONS + "</set_setting>");
		HostFixture.console("disconnect dev1");
		assertTrue(mail.waitForIncomingEmail(10000, 1));
		assertEquals("Disconnected device alarm (dev1)", mail.getReceivedMessages()[0].getSubject());
		awaitTrap(DIGI_NTFY_MGMT_LINK_DOWN + " dev1");
		HostFixture.console("connect dev1");
		assertTrue(mail.waitForIncomingEmail(10000, 2));
		assertEquals("Reconnected device notification (dev1)", mail.getReceivedMessages()[1].getSubject());
		awaitTrap(DIGI_NTFY_MGMT_LINK_UP + " dev1");
		// a connect before the timeout cancels the alarm
		run("dev1", "<set_setting><mgmt_server_alarms><alarm index=\"0\" type=\"disconnected\"><timeout>5</timeout>"
				+ "</alarm></mgmt_server_alarms></set_setting>");
		HostFixture.console("disconnect dev1");
		// With a 5 s timeout the disconnect only schedules the task; the reconnect before it runs
		// removes it, so the email count stays at 2.
		assertTrue(AlarmsManager.getInstance().hasScheduledTasks("dev1_disconnected_alarm"));
		HostFixture.console("connect dev1");
		assertFalse(AlarmsManager.getInstance().hasScheduledTasks("dev1_disconnected_alarm"));
		assertEquals(2, mail.getReceivedMessages().length);
	}

	@Test
	public void deviceAlarm() throws Exception
	{
		HostFixture.console("connect dev2");
		String gpio = "<set_setting><gpio_alarm><alarm index=\"0\">";
		// Two device alarms, and GPIO alarm 0 off with 1 on; raising both datapoints should send
		// only the cellular data trap.
		run("dev2", "<set_setting><mgmt_server_alarms><alarm index=\"0\" type=\"device\"><action>2</action></alarm>"
				+ "<alarm index=\"1\" type=\"device\"><device_alarm_index>1</device_alarm_index><action>2</action></alarm>"
				+ "</mgmt_server_alarms>" + ACTIONS + "<gpio_alarm><alarm index=\"0\"><state>off</state></alarm>"
				+ "<alarm index=\"1\"><state>on</state></alarm></gpio_alarm></set_setting>");
		HostFixture.console("datapoint dev2 AlarmState0 1");
		HostFixture.console("datapoint dev2 AlarmState1 1");
		awaitTrap(DIGI_NTFY_EXCESSIVE_CELLULAR_DATA + " dev2");
		// the timer runs its tasks in order: the disabled rssi alarm would have sent first
		assertFalse(traps.contains(DIGI_NTFY_LOW_RSSI + " dev2"));
		// With GPIO alarm 0 turned on, the same datapoint now brings the low RSSI trap.
		run("dev2", gpio + "<state>on</state></alarm></gpio_alarm></set_setting>");
		HostFixture.console("datapoint dev2 AlarmState0 1");
		awaitTrap(DIGI_NTFY_LOW_RSSI + " dev2");
		// Changing the trigger mode to pattern_match makes alarm 0 send the serial data pattern
		// trap instead.
		run("dev2", gpio + "<trigger_mode>pattern_match</trigger_mode></alarm></gpio_alarm></set_setting>");
		HostFixture.console("datapoint dev2 AlarmState0 raised");
		awaitTrap(DIGI_NTFY_SERIAL_DATA_PATTERN + " dev2");
	}

	@Test
	public void invalidSettings() throws Exception
	{
		HostFixture.console("connect dev5");
		// One request carries six faults: an unknown type, bad state, negative timeout,
		// non-numeric action reference, an email action with no FROM address, and an unknown
		// priority; each should yield its own error desc.
		String r = run("dev5", "<set_setting><mgmt_server_alarms><alarm index=\"0\" type=\"bogus\"/><alarm index=\"1\" "
				+ "type=\"disconnected\"><state>maybe</state><timeout>-1</timeout><action>x</action></alarm>"
				+ "</mgmt_server_alarms><mgmt_server_alarm_actions><action index=\"0\" type=\"email\"><priority>urgent"
				+ "</priority></action></mgmt_server_alarm_actions></set_setting>");
		String[] errors = {"invalid or missing alarm type", "invalid alarm state", "invalid alarm timeout",
				"invalid alarm action reference", "invalid or missing email FROM address", "invalid email priority"};
		for (int i = 0; i < errors.length; i++)
			assertTrue(r.contains("<desc>" + errors[i] + "</desc>"), errors[i] + ": " + r);
		r = run("dev5", "<query_setting><mgmt_server_alarms/><mgmt_server_alarm_actions/></query_setting>");
		// The rejected values must not have been stored.
		assertFalse(r.contains("bogus") || r.contains("urgent"), r);
	}

	@Test
	public void startupTracking() throws Exception
	{
		awaitTrap(DIGI_NTFY_MGMT_LINK_DOWN + " dev3");
	}

	@Test
	public void getAlarms() throws Exception
	{
		StringBuffer xml = new StringBuffer("<s><mgmt_server_alarms><alarm type=\"disconnected\"><timeout>3</timeout>"
				+ "<action>0</action><action>2</action></alarm>");
		// Device alarms 0 to 6 map onto the six GPIO alarms by index; index 6 has no GPIO alarm,
		// and the untyped or unknown-mode ones (foo, empty) give UndefinedDeviceAlarm.
		for (int i = 0; i < 7; i++)
			xml.append("<alarm type=\"device\"><device_alarm_index>" + i + "</device_alarm_index></alarm>");
		xml.append("<alarm type=\"weird\"/><alarm type=\"disconnected\"><state>off</state></alarm></mgmt_server_alarms>"
				+ ACTIONS + "<gpio_alarm><alarm><trigger_mode>rssi</trigger_mode></alarm><alarm><trigger_mode>cell_data"
				+ "</trigger_mode></alarm><alarm><trigger_mode>pattern_match</trigger_mode></alarm><alarm><trigger_mode>"
				+ "foo</trigger_mode></alarm><alarm/><alarm><state>off</state><trigger_mode>rssi</trigger_mode></alarm>"
				+ "</gpio_alarm></s>");
		KvpNode settings = KvpNode.parse(XmlHelper.parseDocument(xml.toString()).getDocumentElement());
		// false keeps every alarm: the weird type gives UndefinedAlarm, and the disabled GPIO rssi
		// alarm and disabled disconnected alarm stay in the list.
		assertEquals("DisconnectedAlarm RssiAlarm CellDataAlarm PatternMatchAlarm UndefinedDeviceAlarm "
				+ "UndefinedDeviceAlarm RssiAlarm UndefinedDeviceAlarm UndefinedAlarm DisconnectedAlarm ",
				names(AlarmHelper.getAlarms("d", settings, false)));
		// true drops exactly the alarms whose state is off: the seventh RssiAlarm and the last
		// DisconnectedAlarm.
		Collection alarms = AlarmHelper.getAlarms("d", settings, true);
		assertEquals("DisconnectedAlarm RssiAlarm CellDataAlarm PatternMatchAlarm UndefinedDeviceAlarm "
				+ "UndefinedDeviceAlarm UndefinedDeviceAlarm UndefinedAlarm ", names(alarms));
		// The first alarm is the disconnected one with timeout 3 and actions 0 and 2, which map to
		// the none and snmptrap entries of ACTIONS.
		DisconnectedAlarm alarm = (DisconnectedAlarm) alarms.iterator().next();
		assertEquals(3, alarm.getTimeout());
		// an action of type none does nothing, and the timer goes on to the next action
		assertEquals("NullAlarmAction SnmpNtfyAlarmAction ", names(alarm.getActions()));
		// Scheduled with no delay for device d, the trap action still runs after the none action,
		// so a link-down trap for d must arrive.
		AlarmsManager.getInstance().schedule("none", alarm.getActions(), 0);
		awaitTrap(DIGI_NTFY_MGMT_LINK_DOWN + " d");
	}
}
