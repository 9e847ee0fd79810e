package com.pelviza.dms.aic;

import static org.junit.jupiter.api.Assertions.*;

import com.pelviza.HostFixture;
import java.util.List;
import net.embr.dp.db.DeviceInformationManager;
import net.embr.dp.db.SessionLogRecord;
import net.embr.dp.db.SessionRecord;
import org.junit.jupiter.api.*;

public class AicTest
{
	static final String TRIGGER = "devmgmtservices.aic.device.operation.trigger.enabled";

	@BeforeAll
	static void boot() throws Exception
	{
		// The short timeouts keep the wait for the silent dev5 short in connect().
		System.setProperty("devmgmtservices.aic.connection.attempt.timeout", "1");
		System.setProperty("devmgmtservices.aic.inactivity.timeout", "1");
		System.setProperty("devmgmtservices.ddns.enabled", "false");
		HostFixture.boot();
	}

	/** Each test starts with no device connected and the trigger on. */
	@BeforeEach
	void disconnectAll() throws Exception
	{
		for (int i = 1; i <= 5; i++)
			HostFixture.console("disconnect dev" + i);
		System.setProperty(TRIGGER, "true");
	}

	/** do_commands with one aggregated command on the devices "a,b". */
	static String dc(String ids, String cmd) throws Exception
	{
		// Unlike SoftDeviceTest.dc, this closes <commands> itself, so cmd is only the command
		// element.
		return HostFixture.rci2("device_mgr", "<do_commands><devices><device id=\""
				+ ids.replace(",", "\"/><device id=\"") + "\"/></devices><commands>" + cmd + "</commands></do_commands>");
	}

	static boolean on(String id)
	{
		return DeviceInformationManager.getInstance().isConnected(id);
	}

	/** The log lines of the device's latest session. */
	static String logs(String id)
	{
		List s = DeviceInformationManager.getInstance().getSessions(id);
		// The last element is taken as the latest session. This throws when the device never had a
		// session.
		List l = ((SessionRecord) s.get(s.size() - 1)).getLogs();
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < l.size(); i++)
			b.append(((SessionLogRecord) l.get(i)).getMessage()).append('\n');
		return b.toString();
	}

	/** Jobs a, e: the silent device times out and counts as a failure, its message in error 300. */
	@Test
	void connect() throws Exception
	{
		String r = dc("dev1,dev3,dev5", "<connect aggregate=\"true\"/>");
		// dev5 never answers. The timeout counts as one failure, and its message appears in error
		// 300.
		assertTrue(r.contains("<connect successes=\"2\" failures=\"1\"><rci_error id=\"300\"><desc>dev5 Request timed out"), r);
		assertTrue(on("dev1") && on("dev3") && !on("dev5"));
		// already connected: no new attempt, counted as connected
		assertTrue(dc("dev1", "<connect aggregate=\"true\"/>").contains("<connect successes=\"1\" failures=\"0\"/>"));
	}

	/** Job b: a redirect of a disconnected device with a last known address connects it first. */
	@Test
	void disconnectAndRedirect() throws Exception
	{
		HostFixture.console("connect dev1");
		HostFixture.console("connect dev2");
		// dev3 is not connected, so its disconnect counts as a failure.
		assertTrue(dc("dev1,dev3", "<disconnect aggregate=\"true\"/>").contains("<disconnect successes=\"1\" failures=\"1\"/>"));
		assertFalse(on("dev1"));
		// dev1 was just disconnected, but it has a last known address, so it is connected and then
		// redirected. dev3 is the one failure.
		String r = dc("dev2,dev1,dev3", "<redirect aggregate=\"true\" dest_url=\"en://127.0.0.1:4000/\"/>");
		assertTrue(r.contains("successes=\"2\" failures=\"1\""), r);
		assertFalse(on("dev1") || on("dev2"));
		assertTrue(logs("dev2").contains("Redirected to en://127.0.0.1:4000/"));
		assertTrue(logs("dev1").contains("Redirected to en://127.0.0.1:4000/"));
	}

	/** Job c: every idle AIC device is ended in one pass; one with new traffic stays. */
	@Test
	void inactivity() throws Exception
	{
		assertTrue(dc("dev1,dev2,dev3", "<connect aggregate=\"true\"/>").contains("successes=\"3\""));
		AicManager m = AicManager.getInstance();
		// Two minutes before now, 120000 ms.
		long old = System.currentTimeMillis() - 120000;
		// Passing the current traffic total means only traffic added afterwards, as for dev2 at
		// 255, counts as new activity.
		m.updateDeviceActivity("dev1", old, m.getTotalTraffic("dev1"));
		m.updateDeviceActivity("dev2", old, m.getTotalTraffic("dev2"));
		m.updateDeviceActivity("dev3", old, m.getTotalTraffic("dev3"));
		HostFixture.console("traffic dev2 100");
		// This is called directly rather than waiting for the scheduled check.
		m.checkInactivity();
		assertFalse(on("dev1") || on("dev3"));
		assertTrue(on("dev2"));
		assertTrue(logs("dev1").contains("Session terminated because of inactivity."));
		assertTrue(logs("dev3").contains("Session terminated because of inactivity."));
	}

	/** Job d: a command for a disconnected device connects it only with the trigger on. */
	@Test
	void autoConnect() throws Exception
	{
		String q = "<query_state><device_info/></query_state>";
		System.setProperty(TRIGGER, "false");
		assertFalse(HostFixture.rci11("dev2", q).contains("<firmware_version>"));
		assertFalse(on("dev2"));
		System.setProperty(TRIGGER, "true");
		assertTrue(HostFixture.rci11("dev2", q).contains("<firmware_version>1.0.0.0<"));
		assertTrue(on("dev2"));
		// no last known address: not connected
		assertFalse(HostFixture.rci11("dev3", q).contains("<firmware_version>"));
		assertFalse(on("dev3"));
	}
}
