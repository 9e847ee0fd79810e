/*
 * Tests report_mgr over RCI 2.0: connection state, session lists and logs, and usage summaries.
 * The @BeforeAll step builds dev3's history through the host console: one session ended and one
 * left open. It records the inbound byte count the console reports for each session, so the tests
 * can compare the reported upload bytes with those counts.
 */
package com.pelviza.config.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.HostFixture;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** dev3: session 1 (ended), session 2 (open); dev1 has none. */
public class ReportMgrTest
{
	/**
	 * Inbound byte counts of sessions 1 and 2, read from the console's traffic replies.
	 */
	static long in1, in2;

	static String rm(String body) throws Exception
	{
		return HostFixture.rci2("report_mgr", body);
	}

	static long in(String line)
	{
		// Keeps only the digits after "in=", so a reply containing "in=100" gives 100. A reply
		// without them is left whole by replaceAll, and then parseLong throws
		// NumberFormatException.
		return Long.parseLong(line.replaceAll(".*in=(\\d+).*", "$1"));
	}

	@BeforeAll
	public static void sessions() throws Exception
	{
		HostFixture.console("connect dev3");
		in1 = in(HostFixture.console("traffic dev3 100"));
		// The disconnect ends session 1, so the next connect opens session 2.
		HostFixture.console("disconnect dev3");
		HostFixture.console("connect dev3");
		in2 = in(HostFixture.console("traffic dev3 50"));
	}

	static final String DEV3 = "<devices><device id=\"dev3\"/></devices>";

	@Test
	public void getConnection() throws Exception
	{
		// Only session 2 is open, so get_connection reports it as the current session.
		assertTrue(rm("<get_connection>" + DEV3 + "</get_connection>").contains(
				"<get_connection><device id=\"dev3\"><connected>true</connected><session_id>2</session_id><last_rx_time>"));
		// With no device list, every device is reported, including dev1, which never connected.
		String r = rm("<get_connection/>");
		assertTrue(r.contains("<device id=\"dev1\"><connected>false</connected></device>"), r);
		assertTrue(r.contains("<device id=\"dev3\"><connected>true</connected>"), r);
	}

	@Test
	public void getSessions() throws Exception
	{
		String r = rm("<get_sessions>" + DEV3 + "</get_sessions>");
		// The ended session 1 carries a duration, and its upload bytes equal in1.
		assertTrue(r.contains("<duration>") && r.contains("<net_addr>127.0.0.1</net_addr><upload_bytes>" + in1), r);
		assertTrue(r.contains("<device_session id=\"2\"><datetime_connect>"), r);
		assertFalse(r.contains("dev1"), r);
		// ids_only lists every device with its session ids only; dev1 and dev2 have no sessions.
		assertTrue(rm("<get_sessions><ids_only>true</ids_only></get_sessions>").contains("<device id=\"dev1\"/>"
				+ "<device id=\"dev2\"/><device id=\"dev3\"><device_session id=\"1\"/><device_session id=\"2\"/></device>"));
		// Offset 1 with count 1 skips session 1 and returns only session 2. An offset past the end
		// leaves dev3 empty.
		r = rm("<get_sessions>" + DEV3 + "<offset>1</offset><count>1</count></get_sessions>");
		assertTrue(r.contains("id=\"2\"") && !r.contains("id=\"1\""), r);
		assertTrue(rm("<get_sessions>" + DEV3 + "<offset>9</offset></get_sessions>").contains("<device id=\"dev3\"/>"));
		// A non-numeric offset surfaces as NumberFormatException in the reply.
		assertTrue(rm("<get_sessions><offset>x</offset></get_sessions>").contains("NumberFormatException"));
	}

	@Test
	public void getSessionLogs() throws Exception
	{
		// Each dev3 session's log starts with the DDNS failure caused by the missing last known
		// address.
		String log = "<session_log><message>DDNS update failed. No last known address.</message><severity>4</severity>";
		String r = rm("<get_session_logs>" + DEV3 + "</get_session_logs>");
		assertTrue(r.contains("<device id=\"dev3\"><device_session id=\"1\">" + log), r);
		assertTrue(r.contains("<device_session id=\"2\">" + log), r);
		assertTrue(rm("<get_session_logs/>").contains("<device id=\"dev1\"/>"));
		// Sessions can be named directly: the unknown id 99 gets its own error, and an offset of 5
		// leaves session 1 with no entries shown.
		r = rm("<get_session_logs><device_session id=\"1\"/><device_session id=\"99\"/><offset>5</offset></get_session_logs>");
		assertTrue(r.contains("<device_session id=\"1\"/><device_session id=\"99\"><rci_error id=\"1\">"
				+ "<desc>UnknownSessionException: 99</desc>"), r);
	}

	@Test
	public void getSummary() throws Exception
	{
		assertTrue(rm("<get_summary>" + DEV3 + "</get_summary>").contains("<device id=\"dev3\"><number_sessions>2"
				+ "</number_sessions><sessions_duration>"));
		String r = rm("<get_summary/>");
		// The upload total is in1 plus in2, the two dev3 sessions added together.
		assertTrue(r.contains("<usage_summary><upload>" + (in1 + in2) + "</upload>"), r);
		assertTrue(r.contains("<device id=\"dev1\"><number_sessions>0</number_sessions><sessions_duration>0"
				+ "</sessions_duration><usage_summary><upload>0</upload>"), r);
		assertTrue(rm("<bogus/>").contains("<bogus><rci_error id=\"1\"><desc>CommandNotRecognizedException.</desc>"));
	}
}
