package com.brivolor.io;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AdvancedNetworkUtilityTest
{
	@Test
	void listsHardwareAddressesOfNonLoopbackDevices() throws Exception
	{
		String[] adr = AdvancedNetworkUtility.getHardwareAddresses();
		// A machine without network interfaces gives null; otherwise every entry is "xx:xx:...".
		if (adr != null)
		{
			for (String a : adr)
				assertTrue(a.matches("[0-9a-f]{2}(:[0-9a-f]{2})*"), a);
			// One device name for each hardware address.
			assertEquals(adr.length, AdvancedNetworkUtility.getNetworkDeviceNames().length);
		}
	}
}
