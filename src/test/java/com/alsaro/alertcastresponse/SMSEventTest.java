/*
 * Checks how SMSEvent reads its call string and flag digits, and how its response label depends on
 * the express flag.
 */
package com.alsaro.alertcastresponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SMSEventTest extends AppTest {
	private static SMSEvent event(String call, String flags) {
		return new SMSEvent("1", call, "Acme", "5551230001", flags);
	}

	@Test
	public void readsThePhoneFromTheCallString() {
		// Only the number after call is kept, with separators dropped and a leading + kept; the
		// trailing ext 9 is ignored.
		assertEquals("5551234567", event("call 555-123-4567 ext 9", "0").phone);
		assertEquals("+445551234567", event("call +44 555 123 4567", "0").phone);
	}

	@Test
	public void readsFlagsAndResponseText() {
		// Digit positions read as test, audio, text, express; a string too short to reach a
		// position, such as 01, leaves that flag false.
		SMSEvent event = event("call 5551234567", "0111");
		assertFalse(event.isTest);
		assertTrue(event.hasAudio && event.hasText && event.isExpress);
		assertFalse(event("call 5551234567", "01").hasText);
		event.response = SMSEvent.NOTRESPONDING;
		// The same NOTRESPONDING value is labelled Acknowledge for an express event and Not
		// Responding otherwise.
		assertEquals("Acknowledge", event.getResponseText());
		event.isExpress = false;
		assertEquals("Not Responding", event.getResponseText());
	}
}
