/*
 * Tests the device_type_mgr target over RCI 2.0 as admin against the booted host. It covers
 * listing the seeded types with their firmware packs and device counts, a create-list-delete round
 * trip, and the per-item errors. Each request goes over HTTP through HostFixture, so every check
 * matches a substring of the reply XML.
 */
package com.pelviza.config.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.HostFixture;
import org.junit.jupiter.api.Test;

public class DeviceTypeMgrTest
{
	/**
	 * Wraps the body in a device_type_mgr element of an RCI 2.0 request.
	 */
	static String tm(String body) throws Exception
	{
		return HostFixture.rci2("device_type_mgr", body);
	}

	@Test
	public void listSeeded() throws Exception
	{
		String r = tm("<get_device_types/>");
		assertTrue(r.contains("<device_type name=\"router\"><total_devices>3</total_devices><firmware_info>"
				+ "<fw_pack target=\"0\" version=\"1.0.0.0\"><date_installed>"), r);
		assertTrue(r.contains("</date_installed><devices>3</devices></fw_pack><fw_pack target=\"0\" version=\"1.1.0.0\">"), r);
		assertTrue(r.contains("<devices>0</devices></fw_pack></firmware_info></device_type>"
				+ "<device_type name=\"sensor\"><total_devices>2</total_devices>"), r);
	}

	@Test
	public void createListDelete() throws Exception
	{
		assertTrue(tm("<create_device_types><device_type name=\"gw\"/></create_device_types>")
				.contains("<create_device_types><device_type name=\"gw\"/></create_device_types>"));
		assertTrue(tm("<get_device_types/>").contains(
				"<device_type name=\"gw\"><total_devices>0</total_devices><firmware_info/></device_type>"));
		assertTrue(tm("<delete_device_types><device_type name=\"gw\"/></delete_device_types>")
				.contains("<delete_device_types><device_type name=\"gw\"/></delete_device_types>"));
		assertFalse(tm("<get_device_types/>").contains("gw"));
	}

	@Test
	public void errors() throws Exception
	{
		// Two types in one request get one error each: router is refused because devices use it,
		// and nosuch because it does not exist.
		String r = tm("<delete_device_types><device_type name=\"router\"/><device_type name=\"nosuch\"/>"
				+ "</delete_device_types>");
		assertTrue(r.contains("<device_type name=\"router\"><rci_error id=\"1\"><desc>PersistenceException: "
				+ "Device type router is in use</desc>"), r);
		assertTrue(r.contains("<desc>PersistenceException: Unknown device type nosuch</desc>"), r);
		assertTrue(tm("<create_device_types><device_type name=\"sensor\"/></create_device_types>")
				.contains("Device type sensor exists"));
		assertTrue(tm("<bogus/>").contains("<bogus><rci_error id=\"1\"><desc>CommandNotRecognizedException.</desc>"));
	}
}
