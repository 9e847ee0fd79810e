/*
 * Tests firmware updates in two ways. The first is RCI 2.0 load_firmware sent through device_mgr
 * do_commands, with a base64 image, its size and a CRC-32 checksum. The second is direct calls to
 * FirmwareUpdater.updateEOS for a device or a list, given a version string, a byte array or a
 * stream. Images are one-line texts naming a device type and a version, and afterwards the version
 * read back from the host's device manager is that one.
 */
package com.pelviza.dms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import com.pelviza.HostFixture;
import com.pelviza.config.util.Base64;
import net.embr.dp.apicomp.DeviceMember;
import net.embr.dp.apicomp.ServerInfo;
import net.embr.fw.application.VersionHelper;
import org.junit.jupiter.api.Test;

/** Firmware updates: load_firmware (RCI 2.0) and FirmwareUpdater.updateEOS. */
public class FirmwareTest
{
	/**
	 * Raw list of dev1 and dev2 for the list overloads of updateEOS.
	 */
	static final List TWO = Arrays.asList(new String[] { "dev1", "dev2" });

	/** do_commands load_firmware of the image for the devices "a,b"; bad adds to size / checksum. */
	static String load(String ids, String image, int badSize, int badCrc) throws Exception
	{
		// ISO-8859-1 maps each character to one byte, so the size and CRC are taken over exactly
		// the bytes that are encoded.
		byte[] b = image.getBytes("ISO-8859-1");
		CRC32 crc = new CRC32();
		crc.update(b);
		// "dev1,dev2" becomes two device elements, because each comma is replaced by the markup
		// that closes one element and opens the next. badSize and badCrc are added to the declared
		// values, so any nonzero value makes them disagree with the image.
		return HostFixture.rci2("device_mgr", "<do_commands><devices><device id=\""
				+ ids.replace(",", "\"/><device id=\"") + "\"/></devices><commands><load_firmware aggregate=\"true\">"
				+ "<image size=\"" + (b.length + badSize) + "\" checksum=\"" + (crc.getValue() + badCrc) + "\">"
				+ Base64.encode(b) + "</image></load_firmware></commands></do_commands>");
	}

	/** The version the host recorded for the device. */
	static String fw(String id) throws Exception
	{
		HostFixture.boot();
		// Reads the device's firmware for target 0 from the host's device manager and formats its
		// version as dotted text.
		return VersionHelper.formatVersion(ServerInfo.getInstance().getDeviceManager()
				.getDeviceFirmware(new DeviceMember(id), 0).getVersion());
	}

	@Test
	public void loadFirmware() throws Exception
	{
		// All three devices are connected before the first loads.
		for (int i = 1; i <= 3; i++)
			HostFixture.console("connect dev" + i);
		String img = "FW router 1.2.0.0\n";
		assertTrue(load("dev1,dev2", img, 0, 0).contains("<load_firmware successes=\"2\" failures=\"0\"/>"));
		String bad = "<desc>Image is invalid, corrupted, or missing</desc>";
		assertTrue(load("dev1", img, 1, 0).contains(bad));
		assertTrue(load("dev1", img, 0, 1).contains(bad));
		// dev1 and dev3 are of different types, so the mixed request is refused as a whole.
		assertTrue(load("dev1,dev3", img, 0, 0).contains("<desc>Request specifies dissimilar device types</desc>"));
		// Not connected: the AIC trigger cannot reach dev3 (no last known address) ...
		HostFixture.console("disconnect dev3");
		assertTrue(load("dev3", img, 0, 0).contains("<desc>Device dev3 not connected</desc>"));
		// ... but connects dev1 first.
		HostFixture.console("disconnect dev1");
		assertTrue(load("dev1", img, 0, 0).contains("successes=\"1\" failures=\"0\""));
	}

	@Test
	public void updateEOS() throws Exception
	{
		HostFixture.console("connect dev1");
		HostFixture.console("connect dev2");
		// Each call changes the recorded version, which fw then reads back.
		FirmwareUpdater u = new FirmwareUpdater();
		u.updateEOS("dev1", "1.1.0.0");
		assertEquals("1.1.0.0", fw("dev1"));
		assertEquals(2, u.updateEOS(TWO, "1.0.0.0"));
		assertEquals("1.0.0.0 1.0.0.0", fw("dev1") + " " + fw("dev2"));
		// A version the host lacks throws error code 100 with a message naming the version and the
		// device type.
		try {
			u.updateEOS("dev1", "9.9.9.9");
			assertTrue(false);
		} catch (FirmwareUpdateException e) {
			assertTrue(e.isErrorCode(100));
			assertEquals("Firmware version 9.9.9.9 unavailable for device type router", e.getMessage());
		}
		// An unavailable version stops the list at its first device.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Output is captured to count the logged failures while the list call returns 0.
		System.setOut(new PrintStream(log, true));
		int n = u.updateEOS(TWO, "9.9.9.9");
		System.setOut(out);
		assertEquals(0, n);
		// Splitting on "unavailable" gives one more part than there are matches, so subtracting
		// one counts exactly one logged failure.
		assertEquals(1, log.toString().split("unavailable").length - 1);
		// A stream image updates both devices to the version it names.
		assertEquals(2, u.updateEOS(TWO, new ByteArrayInputStream("FW router 1.3.0.0\n".getBytes())));
		assertEquals("1.3.0.0 1.3.0.0", fw("dev1") + " " + fw("dev2"));
	}

	@Test
	public void assertErrors() throws Exception
	{
		HostFixture.boot();
		// The message expected for each case of error, in the same order.
		String[] want = { "Null device list", "Empty devie list", "Null or blank version", "Null or blank version",
				"Version -1 invalid", "Null firmware image", "Firmware image size of 0 invalid",
				"Null firmware image stream", "Firmware stream size of 0 invalid" };
		for (int i = 0; i < want.length; i++)
			assertEquals(want[i], error(i));
	}

	/**
	 * Runs case i against a fresh updater and returns the exception's message, or "no error" if
	 * nothing is thrown. Any i above 7 falls to the empty-stream case.
	 */
	static String error(int i)
	{
		FirmwareUpdater u = new FirmwareUpdater();
		try {
			switch (i) {
			case 0: u.updateEOS((List)null, "1.1.0.0"); break;
			case 1: u.updateEOS(new ArrayList(), "1.1.0.0"); break;
			case 2: u.updateEOS("dev1", ""); break;
			case 3: u.updateEOS(TWO, (String)null); break;
			// A two-part version is rejected with a message that names -1.
			case 4: u.updateEOS("dev1", "1.1"); break;
			case 5: u.updateEOS(TWO, (byte[])null); break;
			case 6: u.updateEOS(TWO, new byte[0]); break;
			case 7: u.updateEOS(TWO, (InputStream)null); break;
			default: u.updateEOS(TWO, new ByteArrayInputStream(new byte[0]));
			}
		} catch (FirmwareUpdateException e) {
			return e.getMessage();
		}
		return "no error";
	}

	@Test
	public void updateIsReported() throws Exception
	{
		HostFixture.console("connect dev2");
		assertTrue(HostFixture.rci11("dev2", "<query_setting><system/></query_setting>").contains("<name>dev2</name>"));
		// The RCI 1.1 query above leaves dev2's settings cached as a file in the folder
		// HostFixture set up.
		File cache = new File(System.getProperty("devmgmtservices.softdevice.cache.dir"), "dev2.xml");
		assertTrue(cache.exists());
		assertTrue(load("dev2", "FW router 1.4.0.0\n", 0, 0).contains("successes=\"1\""));
		// The plug-in's DeviceUpdateListener heard of it and dropped the cached settings.
		assertFalse(cache.exists());
		// After the load, both the recorded version and device_info report 1.4.0.0.
		assertEquals("1.4.0.0", fw("dev2"));
		assertTrue(HostFixture.rci11("dev2", "<query_state><device_info/></query_state>")
				.contains("<firmware_version>1.4.0.0</firmware_version>"));
	}
}
