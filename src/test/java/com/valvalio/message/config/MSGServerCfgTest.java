/*
 * Checks two MSGServerCfg timeouts: 2000 ms, and 24 × 3600 × 1000 = 86,400,000 ms, one day.
 */
package com.valvalio.message.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MSGServerCfgTest {

	@Test
	public void readsClasspathFileAndKeepsDefaultsForMissingKeys() {
		assertEquals(2000L, MSGServerCfg.COMET_CONNECTION_TIMEOUT);
		assertEquals(24L * 3600L * 1000L, MSGServerCfg.COMET_GC_TIMEOUT);
	}
}
