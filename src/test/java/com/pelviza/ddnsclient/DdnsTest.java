package com.pelviza.ddnsclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import com.pelviza.HostFixture;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;
import org.xbill.DNS.Update;

/** DDNS of the connection strategies against the bind9 of stubs/dns (127.0.0.1:5353). */
public class DdnsTest
{
	/**
	 * Collects everything printed after boot. It is only reset in failuresAndOff, so logged can
	 * also match lines from earlier tests.
	 */
	static ByteArrayOutputStream out = new ByteArrayOutputStream();
	static Name zone;

	@BeforeAll
	public static void boot() throws Exception
	{
		HostFixture.boot();
		zone = Name.fromString("devices.test.");
		// Redirected only after boot, so lines printed while booting are not captured.
		System.setOut(new PrintStream(out, true));
	}

	static Message send(Message m) throws Exception
	{
		// Queries go straight to the DNS server, not through the host.
		SimpleResolver r = new SimpleResolver("127.0.0.1");
		r.setPort(5353);
		return r.send(m);
	}

	/** The host's A records as text, "[]" when none. */
	static String a(String host) throws Exception
	{
		// Queries the name under the zone, so dev1 becomes dev1.devices.test., and returns the
		// answer section's text.
		return send(Message.newQuery(Record.newRecord(Name.fromString(host, zone), Type.A, DClass.IN)))
				.getSection(Section.ANSWER).toString();
	}

	/** Deletes the host's A records (left by earlier runs). */
	static void drop(String host) throws Exception
	{
		// A dynamic update that deletes every A record of the name, so a later check cannot see an
		// address left by another run.
		Update u = new Update(zone);
		u.delete(Name.fromString(host, zone), Type.A);
		send(u);
	}

	static boolean logged(String line)
	{
		return out.toString().indexOf(line) >= 0;
	}

	@Test
	public void connectSupersedes() throws Exception
	{
		// Clears dev1 first, so any A record found afterwards comes from this connect.
		drop("dev1");
		HostFixture.console("connect dev1");
		assertTrue(a("dev1").contains("IN\tA\t127.0.0.1"));
		assertTrue(logged("INFO session dev1: DDNS update successful"));
	}

	@Test
	public void disconnectDeletes() throws Exception
	{
		HostFixture.console("connect dev2");
		assertTrue(a("dev2").contains("127.0.0.1"));
		// the address that LKA reports replaces the record, and the disconnect deletes that one
		HostFixture.console("lka dev2 127.0.0.22");
		assertTrue(a("dev2").contains("127.0.0.22"));
		// The disconnect deletes the record holding the reported address, which leaves no A record
		// at all.
		HostFixture.console("disconnect dev2");
		assertEquals("[]", a("dev2"));
	}

	@Test
	public void lkaSupersedes() throws Exception
	{
		// dev9 has no licence, so auto-provisioning is refused and the refusal is logged.
		HostFixture.console("lka dev9 127.0.0.9");
		assertTrue(logged("MINOR session dev9: Auto-provisioning refused: no device licence for dev9"));
		// The second address replaces the first. The record is dropped before the assert, so the
		// zone is left clean even when the check fails.
		HostFixture.console("lka dev5 127.0.0.5");
		HostFixture.console("lka dev5 127.0.0.6");
		String r = a("dev5");
		drop("dev5");
		assertTrue(r.contains("127.0.0.6") && !r.contains("127.0.0.5"), r);
	}

	@Test
	public void failuresAndOff() throws Exception
	{
		drop("dev3");
		HostFixture.console("connect dev3");
		// dev3 never reported an address, so the DDNS update at disconnect fails and is logged.
		HostFixture.console("disconnect dev3");
		assertTrue(logged("MINOR session dev3: DDNS update failed. No last known address."));
		// Pointing the zone at other.test. makes the server answer the update with NOTAUTH; the
		// property is set back before the assert.
		System.setProperty("devmgmtservices.ddns.zone", "other.test.");
		HostFixture.console("lka dev3 127.0.0.3");
		System.setProperty("devmgmtservices.ddns.zone", "devices.test.");
		assertTrue(logged("MINOR session dev3: DDNS update failed with error[9]: NOTAUTH"), out.toString());
		// With DDNS disabled and the log cleared, none of connect, lka or disconnect may log a
		// DDNS line or leave a record.
		System.setProperty("devmgmtservices.ddns.enabled", "false");
		out.reset();
		HostFixture.console("connect dev3");
		HostFixture.console("lka dev3 127.0.0.4");
		HostFixture.console("disconnect dev3");
		System.setProperty("devmgmtservices.ddns.enabled", "true");
		assertFalse(logged("DDNS"));
		assertEquals("[]", a("dev3"));
	}
}
