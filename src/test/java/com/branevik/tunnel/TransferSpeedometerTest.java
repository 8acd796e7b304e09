/*
 * Checks getDelayAmount on a limited loop that is ahead, on one that is behind, and with no limit.
 */
package com.branevik.tunnel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TransferSpeedometerTest {
	/**
	 * Every call uses 131072 bytes. In the second, the 2000 ms loop gives 1000 - 2000 = -1000,
	 * clamped to 0.
	 */
	@Test
	public void pacesToTheLimitCountingOnlyTheLoopBesideTheLastSleep() {
		// 128 KB at 128 KB a second take 1000 ms; the loop took 100 ms beside the last 400 ms sleep
		assertEquals(900f, TransferSpeedometer.getDelayAmount(131072, 1000, 1500, 400, 131072), 0.01f);
		// a loop slower than the limit waits nothing
		assertEquals(0f, TransferSpeedometer.getDelayAmount(131072, 1000, 3000, 0, 131072), 0.01f);
		// 0 is unlimited
		assertEquals(0f, TransferSpeedometer.getDelayAmount(131072, 1000, 1000, 0, 0), 0.01f);
	}
}
