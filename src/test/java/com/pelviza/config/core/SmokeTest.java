package com.pelviza.config.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.HostFixture;
import org.junit.jupiter.api.Test;

public class SmokeTest
{
	@Test
	public void getDevices() throws Exception
	{
		String r = HostFixture.rci2("device_mgr", "<get_devices/>");
		System.out.println(r);
		assertTrue(r.indexOf("dev1") > 0);
	}
}
