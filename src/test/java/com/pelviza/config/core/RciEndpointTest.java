/*
 * Drives the RCI endpoint over HTTP. Under RCI 2.0 it checks the device_mgr authorisation errors,
 * the device view of each user, modify, create and delete of devices, and every property error.
 * Under RCI 1.1 it checks per-device requests that name the device in the query string, including
 * one with no version. All tests share one booted host, so changes such as dev3's new host name or
 * the fleetA group stay in the host for later requests.
 */
package com.pelviza.config.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.HostFixture;
import org.junit.jupiter.api.Test;

public class RciEndpointTest
{
	/**
	 * Sends get_devices as the given user; a null user sends no Authorization header.
	 */
	private static String get(String user, String pass) throws Exception
	{
		return HostFixture.post(user, pass, "",
			"<rci_request version=\"2.0\"><device_mgr><get_devices/></device_mgr></rci_request>");
	}

	private static String fleet(String body) throws Exception
	{
		// Sends a device_mgr request as the fleet user, whose view is limited to its space.
		return HostFixture.post("fleet", "fleetpw", "", "<rci_request version=\"2.0\"><device_mgr>" + body
			+ "</device_mgr></rci_request>");
	}

	private static String dm(String body) throws Exception
	{
		return HostFixture.rci2("device_mgr", body);
	}

	/**
	 * Builds a server-class property with a typed value: prop("restriction", "integer", "1") gives
	 * <property class="server" name="restriction"><integer>1</integer></property>.
	 */
	private static String prop(String name, String type, String value)
	{
		return "<property class=\"server\" name=\"" + name + "\"><" + type + ">" + value + "</" + type + "></property>";
	}

	/** Job a: the three authorisation errors, and which devices each user sees. */
	@Test
	public void authorisation() throws Exception
	{
		// A wrong password and missing credentials both give error 6, and nospace gives 7. ghost
		// gives 8, and so does fleet, since fleetA is only created further down.
		assertTrue(get("admin", "wrong").contains("<device_mgr><rci_error id=\"6\">"));
		assertTrue(get(null, null).contains("<rci_error id=\"6\">"));
		assertTrue(get("nospace", "nospacepw").contains("<rci_error id=\"7\">"));
		assertTrue(get("ghost", "ghostpw").contains("<rci_error id=\"8\">"));
		assertTrue(get("fleet", "fleetpw").contains("<rci_error id=\"8\">"));
		String all = "<device id=\"dev1\"/><device id=\"dev2\"/><device id=\"dev3\"/>";
		assertTrue(get("admin", "admin").contains(all));
		assertTrue(get("root", "rootpw").contains(all));
		// One request carries two commands: create fleetA, then put dev2 in it, after which fleet
		// sees only dev2.
		HostFixture.rci2("group_mgr", "<create_groups><group name=\"fleetA\"/></create_groups>"
			+ "<insert_items><group name=\"fleetA\"><string>dev2</string></group></insert_items>");
		String r = get("fleet", "fleetpw");
		assertTrue(r.contains("<get_devices><device id=\"dev2\"/></get_devices>"), r);
		// a device outside the space, named explicitly, is left out, and neither modified nor deleted
		r = fleet("<get_properties><devices><device id=\"dev1\"/><device id=\"dev2\"/></devices></get_properties>");
		assertTrue(r.contains("<device id=\"dev2\">") && !r.contains("dev1"), r);
		// dev1 lies outside fleet's space, so modify and delete report it as an unknown device.
		r = fleet("<modify_devices><device id=\"dev1\">" + prop("restriction", "integer", "1") + "</device></modify_devices>");
		assertTrue(r.contains("<desc>UnknownDeviceException"), r);
		r = fleet("<delete_devices><device id=\"dev1\"/></delete_devices>");
		assertTrue(r.contains("<desc>UnknownDeviceException"), r);
	}

	/** Job b: modify_devices of each property (an absent host name stays), and each property error. */
	@Test
	public void modifyDevices() throws Exception
	{
		// Three string properties are set in one request, with no error expected.
		String r = dm("<modify_devices><device id=\"dev3\">" + prop("deviceTypeName", "string", "router")
			+ prop("hostName", "string", "dev3b") + prop("lastKnownAddress", "string", "127.0.0.3")
			+ "</device></modify_devices>");
		assertFalse(r.contains("rci_error"), r);
		// A request holding only restriction leaves the earlier host name in place, which the
		// get_properties check confirms.
		dm("<modify_devices><device id=\"dev3\">" + prop("restriction", "integer", "1") + "</device></modify_devices>");
		r = dm("<get_properties><devices><device id=\"dev3\"/></devices></get_properties>");
		assertTrue(r.contains("<string>router</string></property><property name=\"hostName\"><string>dev3b</string>"
			+ "</property><property name=\"lastKnownAddress\"><string>127.0.0.3</string></property>"
			+ "<property name=\"restriction\"><string>1</string>"), r);

		// Each device element carries one faulty property, so each yields its own error, one for
		// each entry of errs.
		r = dm("<modify_devices><device id=\"dev1\"><property name=\"hostName\"/></device>"
			+ "<device id=\"dev1\"><property class=\"server\"/></device>"
			+ "<device id=\"dev1\"><property class=\"device\" name=\"x\"/></device>"
			+ "<device id=\"dev1\">" + prop("bogus", "string", "x") + "</device>"
			+ "<device id=\"dev1\">" + prop("hostName", "integer", "1") + "</device>"
			+ "<device id=\"dev1\">" + prop("restriction", "string", "1") + "</device>"
			+ "<device id=\"dev1\">" + prop("hostName", "string", "dev2") + "</device>"
			+ "<device id=\"nodev\">" + prop("hostName", "string", "q") + "</device>"
			+ "<device>" + prop("hostName", "string", "q") + "</device></modify_devices>");
		String[] errs = {"PropertyClassNotSpecifiedException.", "PropertyNameNotSpecifiedException: class: server",
			"PropertyClassNotSupportedException: class: device",
			"PropertyNameNotRecognizedException: class: server, name: bogus",
			"PropertyStringValueMissingException: class: server, name: hostName",
			"PropertyIntegerValueMissingException: class: server, name: restriction",
			"Host Name dev2 is already being used.", "UnknownDeviceException", "DeviceIdNotSpecifiedException."};
		// Checks only that each message appears somewhere in the reply, not where or in which
		// order.
		for (int i = 0; i < errs.length; i++)
			assertTrue(r.contains(errs[i]), errs[i]);
	}

	/** Job b: create_devices refused by the licence check, delete_devices, an unknown command. */
	@Test
	public void createDeleteUnknown() throws Exception
	{
		// The licence check refuses dev9, so it never appears in get_devices.
		String r = dm("<create_devices><device id=\"dev9\">" + prop("deviceTypeName", "string", "router")
			+ "</device></create_devices>");
		assertTrue(r.contains("<device id=\"dev9\"><rci_error id=\"1\"><desc>No available license for device dev9<"), r);
		// dev4 is deleted with an empty echo, while nodev gets UnknownDeviceException inside its
		// own element.
		r = dm("<delete_devices><device id=\"dev4\"/><device id=\"nodev\"/></delete_devices>");
		assertTrue(r.contains("<delete_devices><device id=\"dev4\"/><device id=\"nodev\"><rci_error id=\"1\">"
			+ "<desc>UnknownDeviceException"), r);
		r = dm("<get_devices/>");
		assertFalse(r.contains("dev4") || r.contains("dev9"), r);
		r = dm("<frob/>");
		assertTrue(r.contains("<frob><rci_error id=\"1\"><desc>CommandNotRecognizedException.</desc>"), r);
	}

	/** Job c: RCI 1.1 for one device; unknown command, version, device and document. */
	@Test
	public void rci11() throws Exception
	{
		// dev1 must be connected for query_setting to answer with its settings.
		HostFixture.console("connect dev1");
		String r = HostFixture.rci11("dev1", "<query_setting><system/></query_setting>");
		assertTrue(r.startsWith("<rci_reply version=\"1.1\"><query_setting><system index=\"1\"><name>dev1</name>"), r);
		r = HostFixture.rci11("dev1", "<frob/>");
		assertTrue(r.contains("<frob><rci_error id=\"1\"><desc>Unknown command or version: frob"), r);
		// The unsupported version is echoed in the reply header, and the command under it gets an
		// error.
		r = HostFixture.post(null, null, "?device=dev1", "<rci_request version=\"3.0\"><query_setting/></rci_request>");
		assertTrue(r.startsWith("<rci_reply version=\"3.0\"><query_setting><rci_error id=\"1\"><desc>Unknown"), r);
		// An unknown device gives error 302, and an empty device id gives
		// DeviceIdNotSpecifiedException.
		assertTrue(HostFixture.rci11("nodev", "<query_state/>").contains("<rci_error id=\"302\">"));
		assertTrue(HostFixture.rci11("", "<query_state/>").contains("DeviceIdNotSpecifiedException"));
		// A root element other than rci_request is rejected as an unrecognized header.
		r = HostFixture.post(null, null, "?device=dev1", "<nope/>");
		assertTrue(r.contains("Unrecognized RCI document header"), r);
	}

	/** Job d: a request without a version runs as RCI 1.1. */
	@Test
	public void noVersion() throws Exception
	{
		HostFixture.console("connect dev2");
		// With no version attribute, the reply is tagged version 1.1.
		String r = HostFixture.post(null, null, "?device=dev2", "<rci_request><query_setting><system/></query_setting></rci_request>");
		assertTrue(r.startsWith("<rci_reply version=\"1.1\"><query_setting><system index=\"1\"><name>dev2</name>"), r);
	}
}
