/*
 * Computes the pause a transfer loop needs to stay under a byte-rate limit.
 */
package com.branevik.tunnel;

public class TransferSpeedometer {
	/**
	 * Returns the milliseconds to sleep so that the stream averages max_speed bytes a second; 0
	 * when max_speed is 0 (unlimited). endLoop - startLoop is the time since the last call, the last
	 * sleep (slow_transfer) included, so only the rest of it counts as time the bytes already took.
	 */
	public static float getDelayAmount(int bytes, long startLoop, long endLoop, float slow_transfer, int max_speed) {
		if (max_speed <= 0)
			return 0;
		// For example, 65536 bytes at 131072 a second need 500 ms, so a 200 ms loop with no sleep
		// gives 300.
		float delay = (bytes * 1000f / max_speed) - ((endLoop - startLoop) - slow_transfer);
		if (delay < 0)
			return 0;
		return delay;
	}
}
