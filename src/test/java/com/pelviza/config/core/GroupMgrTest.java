/*
 * Tests group_mgr over RCI 2.0. It covers creating groups, adding and removing devices, renaming
 * and deleting with sub groups, and how a group limits both a user's device space and the targets
 * of device_mgr do_commands. The @BeforeAll step builds fleetA once for the class. Later tests
 * depend on that group and on the user fleet, whose space the replies show to be fleetA.
 */
package com.pelviza.config.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.HostFixture;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class GroupMgrTest
{
	static String gm(String body) throws Exception
	{
		return HostFixture.rci2("group_mgr", body);
	}

	/** Group fleetA (user fleet's admin space) with dev1 and dev2. */
	@BeforeAll
	public static void createAndInsert() throws Exception
	{
		// The reply echoes only the group name; the description is stored and comes back in
		// get_items.
		assertTrue(gm("<create_groups><group name=\"fleetA\" description=\"A\"/></create_groups>")
				.contains("<create_groups><group name=\"fleetA\"/></create_groups>"));
		// Puts dev1 and dev2 in fleetA; these are the devices the fleet user and the
		// group-targeted commands later see.
		assertTrue(gm("<insert_items><group name=\"fleetA\"><string>dev1</string><string>dev2</string></group></insert_items>")
				.contains("<insert_items><group name=\"fleetA\"/></insert_items>"));
	}

	@Test
	public void listItems() throws Exception
	{
		assertTrue(gm("<get_items><group name=\"fleetA\"/></get_items>").contains(
				"<group name=\"fleetA\" description=\"A\"><string>dev1</string><string>dev2</string></group>"));
	}

	@Test
	public void userSpaceGetDevices() throws Exception
	{
		// Logged in as fleet, get_devices is limited to the members of fleetA, so dev3 does not
		// appear.
		String r = HostFixture.post("fleet", "fleetpw", "",
				"<rci_request version=\"2.0\"><device_mgr><get_devices/></device_mgr></rci_request>");
		assertTrue(r.contains("<get_devices><device id=\"dev1\"/><device id=\"dev2\"/></get_devices>"), r);
	}

	@Test
	public void groupTargetsDoCommands() throws Exception
	{
		// Both members are connected through the host console so that query_setting can reach
		// them.
		HostFixture.console("connect dev1");
		HostFixture.console("connect dev2");
		// The group in the devices list expands to its members; dev3 is not in fleetA and must not
		// appear in the results.
		String r = HostFixture.rci2("device_mgr", "<do_commands><devices><group name=\"fleetA\"/></devices>"
				+ "<commands><query_setting><system/></query_setting></commands></do_commands>");
		assertTrue(r.contains("<device id=\"dev1\"><query_setting><system index=\"1\"><name>dev1</name>"), r);
		assertTrue(r.contains("<device id=\"dev2\"><query_setting>"), r);
		assertFalse(r.contains("dev3"), r);
	}

	/** Rename moves sub groups; remove, delete (with sub groups); unknown devices and foreign spaces refused. */
	@Test
	public void renameRemoveDelete() throws Exception
	{
		gm("<create_groups><group name=\"g2\"/><group name=\"g2/sub\"/></create_groups>");
		// The unknown id gets its own error while the known ids are still inserted, which is why
		// dev3 later shows up in g3.
		assertTrue(gm("<insert_items><group name=\"g2\"><string>dev1</string><string>dev3</string><string>nodev</string>"
				+ "</group></insert_items>").contains("<desc>UnknownDeviceException: nodev</desc>"));
		// Renaming g2 to g3 also carries g2/sub over to g3/sub, as the recursive get_items below
		// shows.
		assertTrue(gm("<modify_groups><group name=\"g2\" newname=\"g3\" description=\"d\"/></modify_groups>")
				.contains("<group name=\"g2\" newname=\"g3\"/>"));
		gm("<remove_items><group name=\"g3\"><string>dev1</string></group></remove_items>");
		assertTrue(gm("<get_items recursive=\"true\"><group name=\"g3\"/></get_items>").contains(
				"<get_items><group name=\"g3\" description=\"d\"><string>dev3</string></group><group name=\"g3/sub\"/></get_items>"));
		// Deleting g3 removes its sub group as well, so asking for g3/sub then fails.
		assertTrue(gm("<delete_groups><group name=\"g3\"/></delete_groups>").contains("<delete_groups><group name=\"g3\"/>"));
		assertTrue(gm("<get_items><group name=\"g3/sub\"/></get_items>").contains("Group g3/sub does not exist"));
		// The fleet user may create groups only inside fleetA, so the group other is refused.
		String r = HostFixture.post("fleet", "fleetpw", "", "<rci_request version=\"2.0\"><group_mgr><create_groups>"
				+ "<group name=\"other\"/></create_groups></group_mgr></rci_request>");
		assertTrue(r.contains("group other is outside the user space fleetA."), r);
	}

	@Test
	public void missingGroupAndUnknownCommand() throws Exception
	{
		assertTrue(gm("<modify_groups><group name=\"nosuch\" newname=\"x\"/></modify_groups>").contains(
				"<group name=\"nosuch\"><rci_error id=\"1\"><desc>GroupManagerException: Group nosuch does not exist</desc>"));
		assertTrue(gm("<bogus/>").contains("<bogus><rci_error id=\"1\"><desc>CommandNotRecognizedException.</desc>"));
	}
}
