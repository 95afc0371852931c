/*
 * Base for every test here: runs under Robolectric, gives each test the application context, holds
 * AsyncTasks in a paused executor until runTasks, and builds real SMS PDUs so the app's receiver
 * decodes them as the platform would. storeEvent puts events straight into Config, skipping the
 * receiver.
 */
package com.alsaro.alertcastresponse;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the tests share: the app's context, network tasks run when a test says so, SMS delivery to
 * the manifest's receivers, and stored events.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Context context;
	private PausedExecutorService tasks;

	@Before
	public void setUpApp() {
		context = RuntimeEnvironment.getApplication();
		tasks = new PausedExecutorService();
		// A new executor for each test, so tasks queued in one test never run in the next.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
	}

	/** Runs the queued network tasks against the stand-in, then what they post to the main thread. */
	protected void runTasks() {
		tasks.runAll();
		// Tasks post their results to the main looper, which is run only after they have all
		// finished.
		shadowOf(getMainLooper()).idle();
	}

	/** Hands an SMS to the receivers registered for SMS_RECEIVED, as an ordered broadcast. */
	protected void receiveSms(String text) {
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] {pdu("5551234567", text)});
		// Ordered, so a receiver of higher priority can abort it before lower ones get it.
		context.sendOrderedBroadcast(intent, null);
		shadowOf(getMainLooper()).idle();
	}

	/** A 7-bit SMS-DELIVER PDU with no SMSC. */
	static byte[] pdu(String sender, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(4);
		// The length byte counts digits, not bytes: 10 for 5551234567.
		out.write(sender.length());
		out.write(0x91);
		// Digits go two per byte with the second digit in the high nibble; an odd count is padded
		// with F, so 12345 becomes 0x21, 0x43, 0xF5.
		String digits = sender.length()%2==0 ? sender : sender+"F";
		for (int idx=0; idx<digits.length(); idx+=2)
			out.write(Integer.parseInt(""+digits.charAt(idx+1)+digits.charAt(idx), 16));
		out.writeBytes(new byte[] {0, 0, 0x62, 0x21, 0x41, 0x21, 0x43, 0x65, 0});
		out.write(text.length());
		int acc = 0, bits = 0;
		for (char c : text.toCharArray()) {
			// Each character's 7 bits are appended above the bits already held and whole bytes are
			// written from the bottom, so "hi" (0x68, 0x69) gives 0xE8, then 0x34 after the loop.
			acc |= (c & 0x7f) << bits;
			bits += 7;
			while (bits>=8) {
				out.write(acc & 0xff);
				acc >>>= 8;
				bits -= 8;
			}
		}
		if (bits>0)
			out.write(acc & 0xff);
		return out.toByteArray();
	}

	/** Stores an event as SmsReceiver does: call string "call 555-999-0000", company Acme. */
	protected SMSEvent storeEvent(String id, String pnn, String flags) {
		SMSEvent event = new SMSEvent(id, "call 555-999-0000", "Acme", pnn, flags);
		new Config(context).addEvent(event);
		return event;
	}
}
