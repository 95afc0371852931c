/*
 * Sends real PDUs through the ordered SMS broadcast and checks what the app's receiver does. An
 * alert text is stored, notified and kept from receivers below it, and its details are downloaded
 * once runTasks lets the queued task run. Any other text, including an alert line with too few
 * fields, reaches the lower receiver and leaves the store and notifications untouched.
 */
package com.alsaro.alertcastresponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class SmsReceiverTest extends AppTest {
	/** The texts that reached a receiver of lower priority than the app's. */
	private final List<String> passedOn = new ArrayList<String>();

	@Before
	public void registerLowerReceiver() {
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		// Ordered delivery reaches this receiver only after higher-priority ones, so a broadcast
		// aborted above it never gets here.
		filter.setPriority(0);
		context.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent intent) {
				// Decodes the first PDU back into its message body.
				passedOn.add(android.telephony.SmsMessage.createFromPdu((byte[])((Object[])intent.getExtras().get("pdus"))[0]).getMessageBody());
			}
		}, filter);
	}

	private Notification notification() {
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The app posts its alert notification under the id R.string.sms_event_alert.
		return shadowOf(nm).getNotification(R.string.sms_event_alert);
	}

	@Test
	public void alertIsStoredNotifiedAndStopped() {
		// Fields after /AS:AC/ are company, event id, call string, PNN, flags and text; flags 1000
		// mark a test.
		receiveSms("/AS:AC/Acme/42/call 5551234567/5559876543/1000/Drill only");
		SMSEvent event = new Config(context).getEvent("42");
		assertTrue(event.isTest);
		assertEquals("Drill only", event.text);
		assertEquals("5559876543", event.pnn);
		assertTrue(passedOn.isEmpty());
		Notification notif = notification();
		assertEquals("Alertcast Event 42", shadowOf(notif).getContentTitle().toString());
		// The notification's PendingIntent opens ViewTestActivity for a test event, with the event
		// as the smsevent extra.
		Intent open = shadowOf(notif.contentIntent).getSavedIntent();
		assertEquals(ViewTestActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("42", ((SMSEvent)open.getSerializableExtra("smsevent")).id);
	}

	@Test
	public void alertDownloadsItsEvent() {
		// Empty text after the last slash; the download fills in the text and the audio file name.
		receiveSms("/AS:AC/Acme/1001/call 5551234567/5551230001/0110/");
		runTasks();
		SMSEvent event = new Config(context).getEvent("1001");
		assertEquals("Fire at the Main Street plant. Report to gate 3.", event.text);
		assertEquals("event.1001.audio.mp3", event.audio);
		assertEquals(ViewEventActivity.class.getName(), shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void alertRemovedDuringItsDownloadStaysRemoved() {
		receiveSms("/AS:AC/Acme/1001/call 5551234567/5551230001/0110/");
		// Clearing the store before the queued download runs must not bring the event back when
		// the download finishes.
		new Config(context).removeAllEvents();
		runTasks();
		assertTrue(new Config(context).getEvents().isEmpty());
	}

	@Test
	public void otherSmsPassesOnUntouched() {
		receiveSms("See you at six");
		// Only five fields, with no flags, so it is not taken as an alert.
		receiveSms("/AS:AC/Acme/43/call 5551234567/5559876543");
		assertEquals(2, passedOn.size());
		assertEquals("See you at six", passedOn.get(0));
		assertTrue(new Config(context).getEvents().isEmpty());
		assertNull(notification());
	}
}
