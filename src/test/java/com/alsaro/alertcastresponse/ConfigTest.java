/*
 * Checks Config's two stores, the network-error log and the events keyed by id, reading back
 * through fresh Config instances so each assertion sees what was saved, not what one object holds.
 */
package com.alsaro.alertcastresponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

public class ConfigTest extends AppTest {
	@Test
	public void keepsTheLast30NetworkErrors() {
		Config config = new Config(context);
		// 32 errors against a 30-entry limit drop the two oldest, leaving addresses 3 to 32 in the
		// order added.
		for (int idx=1; idx<=32; idx++)
			config.addNetworkError("https://events.example/"+idx, new IOException("refused "+idx));
		List<NetworkErrorMessage> errors = new Config(context).getNetworkErrors();
		assertEquals(30, errors.size());
		assertEquals("https://events.example/3", errors.get(0).address);
		assertEquals("refused 32", errors.get(29).message);
	}

	@Test
	public void storesOneEventPerId() {
		storeEvent("7", "5551230001", "0110");
		// The same id again replaces the first event instead of adding one, so two events remain.
		SMSEvent again = storeEvent("7", "5551230002", "0110");
		storeEvent("8", "5551230001", "0110");
		Config config = new Config(context);
		assertEquals(2, config.getEvents().size());
		assertEquals("5551230002", config.getEvent("7").pnn);
		SMSEvent unknown = new SMSEvent("9", "", "", "", "");
		// An id not in the store returns the very object passed in.
		assertSame(unknown, config.getEvent(unknown));
		config.removeEvent(again);
		assertNull(new Config(context).getEvent("7"));
		config.removeAllEvents();
		assertEquals(0, new Config(context).getEvents().size());
	}
}
