/*
 * Checks how the device manager answers RCI do_commands for devices that are offline,
 * reconnecting, deleted or restarted, and checks the physical device adapter manager and firmware
 * updates. Requests go through HostFixture: console lines connect and disconnect simulated
 * devices, and dc wraps commands into a device_mgr request. All tests share one host booted once
 * in boot. The method orderer runs them by name, a_ to f_, so each test starts with the device
 * state the earlier ones left behind.
 */
package com.pelviza.dms;

import static org.junit.jupiter.api.Assertions.*;

import com.pelviza.HostFixture;
import com.pelviza.dms.alarms.AlarmHelper;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import net.embr.fw.application.VersionHelper;
import net.embr.stub.Host;
import org.junit.jupiter.api.*;

@TestMethodOrder(MethodOrderer.MethodName.class)
public class SoftDeviceTest
{
	/**
	 * Shared by boot and b_doCommands, which turns the trigger on only around its concurrent
	 * command and then back off.
	 */
	static final String AIC = "devmgmtservices.aic.device.operation.trigger.enabled";
	/**
	 * Starts with ">" because dc appends its cmds right after "<commands", so a command string
	 * that has no attributes must close that tag itself.
	 */
	static final String SYS = "><query_setting><system/></query_setting>";

	@BeforeAll
	static void boot() throws Exception
	{
		// All properties are set before HostFixture.boot, with the trigger off, so a command for a
		// disconnected device does not connect it first.
		System.setProperty(AIC, "false");
		System.setProperty("devmgmtservices.ddns.enabled", "false");
		System.setProperty("devmgmtservices.aic.connection.attempt.timeout", "2");
		HostFixture.boot();
	}

	static String c(String line) throws Exception
	{
		return HostFixture.console(line);
	}

	/** do_commands on the devices "a,b"; cmds: the commands element's attributes, then ">" and the commands. */
	static String dc(String ids, String cmds) throws Exception
	{
		// Each comma becomes a closing and an opening device tag, so "dev1,dev3" gives <device
		// id="dev1"/><device id="dev3"/>, and cmds " verbose=\"true\"><x/>" gives <commands
		// verbose="true"><x/>.
		return HostFixture.rci2("device_mgr", "<do_commands><devices><device id=\"" + ids.replace(",", "\"/><device id=\"")
				+ "\"/></devices><commands" + cmds + "</commands></do_commands>");
	}

	static void await(String ids, String cmds, String want) throws Exception
	{
		String r = "";
		// The first try runs at once and each failed try sleeps 100 ms, giving at most 50 requests
		// over about 5 s; the last reply is the failure message.
		for (int i = 0; i < 50 && !r.contains(want); i++, Thread.sleep(100))
			r = dc(ids, cmds);
		assertTrue(r.contains(want), r);
	}

	@Test
	void a_connect() throws Exception
	{
		c("connect dev2");
		dc("dev2", SYS);
		c("disconnect dev2");
		// While dev2 is offline a set_state is only queued and reported as pending; the await
		// after the reconnect shows the queued uptime reaching the device.
		assertTrue(dc("dev2", "><set_state><device_stats><uptime>7</uptime></device_stats></set_state>").contains("<pending>"));
		// the host's firmware record differs from the device's version: its cached settings go
		Host.get().device("dev2").firmware = VersionHelper.parseVersion("1.1.0.0");
		c("connect dev2");
		await("dev2", "><query_state><device_stats/></query_state>", "<uptime>7</uptime>");
		c("disconnect dev2");
		// After the firmware change and a reconnect, the offline query fails with rci_error id
		// 301.
		assertTrue(dc("dev2", SYS).contains("id=\"301\""));
		c("connect dev4");
		// The lookup throws even though dev4's session is open.
		assertThrows(DeviceNotConnectedException.class, () -> PhysicalDeviceAdapterManager.getInstance().getPhysicalDeviceAdapter("dev4"));
		c("disconnect dev4");
	}

	@Test
	void b_doCommands() throws Exception
	{
		c("connect dev1");
		c("connect dev3");
		// One request for two devices mixes settings, state, backup, restore, reboot and factory
		// default; per-device results sit under each device, and the aggregated query sits under
		// devices.
		String r = dc("dev1,dev3", "><query_setting aggregate=\"true\"><system/></query_setting><rci_backup/>"
				+ "<set_setting><system><location>lab</location></system></set_setting><rci_restore/><query_state><device_info/></query_state>"
				+ "<set_state><device_stats><uptime>1</uptime></device_stats></set_state><reboot/><set_factory_default/>");
		assertTrue(r.contains("<device id=\"dev3\"><rci_backup><system index=\"1\"><name>dev3</name>")
				&& r.contains("</rci_backup><set_setting><system index=\"1\"/></set_setting><rci_restore><system index=\"1\"/>")
				&& r.contains("<firmware_version>2.0.0.0</firmware_version>")
				&& r.contains("<set_state><device_stats index=\"1\"/></set_state><reboot/><set_factory_default/></device>")
				&& r.contains("<devices><query_setting><system index=\"1\"><contact/><location/></system></query_setting></devices>"), r);
		// With verbose on, the aggregated query leaves each device element empty.
		r = dc("dev1,dev3", " verbose=\"true\"><query_setting aggregate=\"true\"><system/></query_setting>");
		assertTrue(r.contains("<device id=\"dev1\"/><device id=\"dev3\"/>"), r);
		// a device the host stops managing while the command runs (dev5 holds it up in AIC)
		System.setProperty(AIC, "true");
		// The one-element array lets the lambda hand back its reply; t.join ensures the write is
		// visible before the assertion reads it.
		final String[] out = new String[1];
		Thread t = new Thread(() -> {
			try { out[0] = dc("dev5,dev4", SYS); } catch (Exception e) { }
		});
		t.start();
		// The pause gives the command time to block in dev5's AIC connect before dev4 is deleted
		// under it.
		Thread.sleep(500);
		HostFixture.rci2("device_mgr", "<delete_devices><device id=\"dev4\"/></delete_devices>");
		t.join();
		// Reset before the assertion, so the later tests run with the trigger off even if this one
		// fails.
		System.setProperty(AIC, "false");
		assertTrue(out[0].contains("<device id=\"dev4\"><query_setting><rci_error id=\"302\"><desc>Device not provisioned</desc></rci_error></query_setting></device>"), out[0]);
	}

	@Test
	void c_offline() throws Exception
	{
		c("connect dev3");
		dc("dev3", SYS + "<set_setting><mgmt_server_alarms><alarm index=\"0\" type=\"disconnected\"><timeout>2</timeout></alarm></mgmt_server_alarms></set_setting>");
		dc("dev3", "><set_setting><mgmt_server_alarms><alarm index=\"0\" type=\"disconnected\"><action>0</action><action>1</action></alarm></mgmt_server_alarms></set_setting>");
		c("disconnect dev3");
		// the groups set are cached: the alarm code reads them without the device
		String alarms = AlarmHelper.queryAlarmSettings("dev3").toXml();
		assertTrue(alarms.contains("<timeout>2</timeout>") && alarms.contains("<action>0</action><action>1</action>"), alarms);
		assertTrue(dc("dev3", SYS).contains("<name>dev3</name>"));
		// A settings change for an offline device is queued as pending; the await after the
		// restart shows it reaching the device.
		assertTrue(dc("dev3", "><set_setting><system><contact>ops</contact></system></set_setting>").contains("<pending>"));
		// restart: a new manager reads the stored soft devices
		Field f = SoftDeviceManager.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		SoftDeviceManager.initialize();
		assertTrue(dc("dev3", SYS).contains("<name>dev3</name>"));
		c("connect dev3");
		await("dev3", "><rci_backup/>", "<contact>ops</contact>");
	}

	@Test
	void d_properties() throws Exception
	{
		HostFixture.rci2("device_mgr", "<modify_devices><device id=\"dev5\"><property class=\"server\" name=\"hostName\"><string>gw5</string></property>"
				+ "<property class=\"server\" name=\"restriction\"><integer>1</integer></property></device></modify_devices>");
		// restriction was set as an integer but is expected back as a string property.
		String p = "<device id=\"dev5\"><property name=\"deviceTypeName\"><string>router</string></property><property name=\"hostName\"><string>gw5</string></property>"
				+ "<property name=\"lastKnownAddress\"><string>127.0.0.1</string></property><property name=\"restriction\"><string>1</string></property></device>";
		String r = HostFixture.rci2("device_mgr", "<get_properties><devices><device id=\"dev5\"/></devices></get_properties>");
		assertTrue(r.contains(p) && !r.contains("dev1"), r);
		// With no device list, every device is returned, so dev1 appears too.
		r = HostFixture.rci2("device_mgr", "<get_properties/>");
		assertTrue(r.contains(p) && r.contains("<device id=\"dev1\"><property name=\"deviceTypeName\"><string>router"), r);
	}

	@Test
	void e_adapters() throws Exception
	{
		PhysicalDeviceAdapterManager m = PhysicalDeviceAdapterManager.getInstance();
		m.createPhysicalDeviceAdapter("imei9", "key9", "dev9");
		File file = new File(System.getProperty("devmgmtservices.provisioning.file"));
		// The provisioning file keeps one "imei=key,deviceId" entry per adapter.
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains("imei9=key9,dev9"));
		assertThrows(DeviceAlreadyProvisionedException.class, () -> m.createPhysicalDeviceAdapter("imei9", "k", "dev9"));
		m.deletePhysicalDeviceAdapter("imei9");
		assertThrows(DeviceNotProvisionedException.class, () -> m.deletePhysicalDeviceAdapter("imei9"));
		c("connect dev2");
		assertNotNull(m.getPhysicalDeviceAdapter("dev2"));
		// Deleting the adapter of a connected device makes the lookup throw; creating it again and
		// reconnecting brings it back.
		m.deletePhysicalDeviceAdapter("dev2");
		assertThrows(DeviceNotConnectedException.class, () -> m.getPhysicalDeviceAdapter("dev2"));
		m.createPhysicalDeviceAdapter("dev2", "k2", "dev2");
		c("disconnect dev2");
		c("connect dev2");
		assertNotNull(m.getPhysicalDeviceAdapter("dev2"));
	}

	@Test
	void f_firmwareUpdate() throws Exception
	{
		c("connect dev1");
		dc("dev1", SYS);
		new FirmwareUpdater().updateEOS("dev1", "1.1.0.0");
		c("disconnect dev1");
		assertTrue(dc("dev1", SYS).contains("id=\"301\""));
	}
}
