/*
 * Opens ViewEventActivity on events stored in Config and checks what it fetches from the local
 * AlertServer, which answers by event id and PNN: 1001 with text and voice, 1002 as closed, PNN
 * 5550000000 as invalid. Each test calls runTasks to let the queued request finish, then reads
 * both the views and a fresh Config, since the activity saves what it learns back into the store.
 * The tests cover when the screen refreshes on its own, voice playback across recreation,
 * responses, PNN entry, call-back and an unreachable server.
 */
package com.alsaro.alertcastresponse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class ViewEventActivityTest extends AppTest {
	/**
	 * Text the server returns for event 1001.
	 */
	private static final String TEXT_1001 = "Fire at the Main Street plant. Report to gate 3.";

	private ActivityController<ViewEventActivity> controller;

	/** Opens the event as the list or the notification does. */
	private ViewEventActivity open(SMSEvent event) {
		// setup() runs through onResume, so any automatic fetch is already queued, but not yet
		// run, when this returns.
		controller = Robolectric.buildActivity(ViewEventActivity.class,
				new Intent(context, ViewEventActivity.class).putExtra("smsevent", event)).setup();
		return controller.get();
	}

	private static int visibility(ViewEventActivity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	private static String text(ViewEventActivity activity, int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	/** Stores an event for PNN 5551230001 as fetched just now with the text and audio given. */
	private SMSEvent storeFetched(String id, String flags, String text, String audio) {
		// setLastFetch stamps the fetch time as now, which on its own keeps open() from refreshing
		// automatically.
		SMSEvent event = new SMSEvent(id, "call 555-999-0000", "Acme", "5551230001", flags);
		event.text = text;
		event.audio = audio;
		event.setLastFetch();
		new Config(context).addEvent(event);
		return event;
	}

	private SMSEvent stored(String id) {
		return new Config(context).getEvent(id);
	}

	@Test
	public void fetchesAndShowsTextAndVoice() throws Exception {
		ViewEventActivity activity = open(storeEvent("1001", "5551230001", "0110"));
		// Before runTasks the request is still queued, so the loading message and Wait button
		// show.
		assertEquals(View.VISIBLE, visibility(activity, R.id.loading_message));
		assertEquals(View.VISIBLE, visibility(activity, R.id.wait_btn));
		runTasks();
		// The whole network section hides once the fetch succeeds.
		assertEquals(View.GONE, visibility(activity, R.id.network_section));
		assertEquals(TEXT_1001, text(activity, R.id.event_text));
		assertEquals("Acme", text(activity, R.id.event_from));
		assertEquals(View.VISIBLE, visibility(activity, R.id.play_btn));
		assertEquals(View.VISIBLE, visibility(activity, R.id.pick_response_btn));
		// The voice is saved byte for byte in the app's files as event.<id>.audio.mp3, and that
		// name is stored on the event.
		assertArrayEquals(Files.readAllBytes(Path.of("stubs/alert.mp3")),
				Files.readAllBytes(context.getFileStreamPath("event.1001.audio.mp3").toPath()));
		assertEquals("event.1001.audio.mp3", stored("1001").audio);
	}

	@Test
	public void closedEventShowsClosed() {
		ViewEventActivity activity = open(storeEvent("1002", "5551230001", "0110"));
		runTasks();
		// The closed state the server reports is saved, and every action that needs an open event
		// is hidden.
		assertTrue(stored("1002").isClosed);
		assertEquals(View.VISIBLE, visibility(activity, R.id.event_closed_text));
		assertEquals(View.GONE, visibility(activity, R.id.event_stale_text));
		assertEquals(View.GONE, visibility(activity, R.id.pick_response_btn));
		assertEquals(View.GONE, visibility(activity, R.id.call_back_btn));
	}

	@Test
	public void automaticRefreshRules() {
		// fetched just now with its text: not refreshed
		SMSEvent event = storeFetched("1001", "0010", TEXT_1001, null);
		assertEquals(View.GONE, visibility(open(event), R.id.network_section));
		// no response yet and fetched over 2 minutes ago: refreshed
		event.extra.put("FETCHDATE", ""+(System.currentTimeMillis()-3*60*1000));
		// Each change is saved with updateEvent before open(), so the store and the extra agree.
		new Config(context).updateEvent(event);
		assertEquals(View.VISIBLE, visibility(open(event), R.id.loading_message));
		// responded: refreshed only once the event is over 3 hours old, and stale after 2
		event.response = SMSEvent.RESPONDING;
		new Config(context).updateEvent(event);
		assertEquals(View.GONE, visibility(open(event), R.id.network_section));
		// 4 hours back passes both the 3-hour refresh age and the 2-hour stale age.
		event.createdAt -= 4*60*60*1000;
		new Config(context).updateEvent(event);
		ViewEventActivity old = open(event);
		assertEquals(View.VISIBLE, visibility(old, R.id.loading_message));
		assertEquals(View.VISIBLE, visibility(old, R.id.event_stale_text));
		// The status line shows the stored response while the refresh runs.
		assertEquals("Responding", text(old, R.id.event_status));
	}

	/** Describes the voice to Robolectric's MediaPlayer (4 s long) and collects the players made. */
	private static List<MediaPlayer> players() {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every source reports a 4000 ms duration and a preparation delay of 0.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
		// Collects each MediaPlayer in creation order, so a test can tell whether a new one was
		// made.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		return players;
	}

	@Test
	public void playsAndPausesTheVoice() {
		List<MediaPlayer> players = players();
		ViewEventActivity activity = open(storeEvent("1001", "5551230001", "0110"));
		runTasks();
		activity.findViewById(R.id.play_btn).performClick();
		// Lets the player's preparation, posted to the main looper, complete so playback starts.
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(players.get(0).isPlaying());
		assertEquals(View.VISIBLE, visibility(activity, R.id.pause_btn));
		assertEquals(View.GONE, visibility(activity, R.id.play_btn));
		activity.findViewById(R.id.pause_btn).performClick();
		assertFalse(players.get(0).isPlaying());
		assertEquals(View.VISIBLE, visibility(activity, R.id.play_btn));
		activity.findViewById(R.id.play_btn).performClick();
		assertTrue(players.get(0).isPlaying());
		// Pause and play again reuse the first player instead of making another.
		assertEquals(1, players.size());
	}

	@Test
	public void playPositionSurvivesRecreation() {
		List<MediaPlayer> players = players();
		ViewEventActivity activity = open(storeEvent("1001", "5551230001", "0110"));
		runTasks();
		activity.findViewById(R.id.play_btn).performClick();
		// Advances the main looper 1.5 s, so the player is 1500 ms into the 4 s voice.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		// recreate() destroys the activity and builds a new one from its saved state, which makes
		// a second player.
		controller.recreate();
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(View.VISIBLE, visibility(controller.get(), R.id.pause_btn));
		assertTrue(players.get(1).isPlaying());
		// The new player is playing from at least the position the old one had reached.
		assertTrue(players.get(1).getCurrentPosition() >= 1500);
	}

	@Test
	public void missingVoiceFileLeavesPlayReady() {
		// Flags 0100 with an audio name but no file saved and no fetch due, so there is nothing to
		// play.
		ViewEventActivity activity = open(storeFetched("1001", "0100", null, "event.1001.audio.mp3"));
		activity.findViewById(R.id.play_btn).performClick();
		// A second click checks that the failed first one left Play usable and Pause hidden.
		activity.findViewById(R.id.play_btn).performClick();
		assertEquals(View.VISIBLE, visibility(activity, R.id.play_btn));
		assertEquals(View.GONE, visibility(activity, R.id.pause_btn));
	}

	@Test
	public void respondsAndShowsTheResponse() {
		ViewEventActivity activity = open(storeEvent("1001", "5551230002", "0110"));
		runTasks();
		activity.findViewById(R.id.pick_response_btn).performClick();
		PickResponseDialog dialog = (PickResponseDialog)ShadowDialog.getLatestDialog();
		assertEquals("Responding", ((Button)dialog.findViewById(R.id.response_btn1)).getText().toString());
		assertEquals("Not Responding", ((Button)dialog.findViewById(R.id.response_btn2)).getText().toString());
		assertEquals("Acknowledge", ((Button)dialog.findViewById(R.id.response_btn3)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.response_btn4).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.response_ack).getVisibility());
		dialog.findViewById(R.id.response_btn1).performClick();
		// The response is sent as a queued task; only after it runs does the toast show and the
		// dialog close.
		runTasks();
		assertEquals("Status updated.", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());
		assertEquals(SMSEvent.RESPONDING, stored("1001").response);
		assertEquals("Responding", text(activity, R.id.event_status));
		// With a response stored, Change Response replaces Pick Response.
		assertEquals(View.VISIBLE, visibility(activity, R.id.change_response_btn));
		assertEquals(View.GONE, visibility(activity, R.id.pick_response_btn));
	}

	@Test
	public void responseToAClosedEventSavesItClosed() {
		// Event 1002 is stored as fetched and still open, so only the server's answer to the
		// response tells the app it is closed.
		ViewEventActivity activity = open(storeFetched("1002", "0010", "The storm drill is over.", null));
		activity.findViewById(R.id.pick_response_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.response_btn2).performClick();
		runTasks();
		assertEquals("Event closed. Unable to update status.", ShadowToast.getTextOfLatestToast());
		assertTrue(stored("1002").isClosed);
		assertEquals(View.VISIBLE, visibility(activity, R.id.event_closed_text));
	}

	/** Types value into the Enter PNN dialog and presses Ok. */
	private static void enterPnn(ViewEventActivity activity, String value) {
		activity.findViewById(R.id.enter_pnn_btn).performClick();
		// The latest AlertDialog is the Enter PNN one; its custom view is the EditText the PNN is
		// typed into.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)shadowOf(dialog).getView()).setText(value);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the dialog's posted work so the PNN has been handled before the caller checks.
		shadowOf(activity.getMainLooper()).idle();
	}

	@Test
	public void entersThePnnAfterInvalidPnn() {
		ViewEventActivity activity = open(storeEvent("1001", "5550000000", "0110"));
		runTasks();
		// The server rejects PNN 5550000000, and the event is saved with badPNN set.
		assertTrue(stored("1001").badPNN);
		assertEquals(View.VISIBLE, visibility(activity, R.id.enter_pnn_btn));
		// An empty entry keeps the old PNN and starts no request, so the network section stays
		// hidden.
		enterPnn(activity, "");
		assertEquals(View.GONE, visibility(activity, R.id.network_section));
		assertEquals("5550000000", stored("1001").pnn);
		// A new PNN is saved and a fetch is queued with it; runTasks then clears badPNN and shows
		// the text.
		enterPnn(activity, "5551230003");
		runTasks();
		assertEquals("5551230003", stored("1001").pnn);
		assertFalse(stored("1001").badPNN);
		assertEquals(TEXT_1001, text(activity, R.id.event_text));
		assertEquals(View.GONE, visibility(activity, R.id.enter_pnn_btn));
	}

	@Test
	public void callsBackAndKeepsTheEventIdShowing() {
		ViewEventActivity activity = open(storeEvent("1001", "5551230001", "0110"));
		runTasks();
		Button call = (Button)activity.findViewById(R.id.call_back_btn);
		// The call string call 555-999-0000 yields the number 5559990000.
		assertEquals("Call 5559990000", call.getText().toString());
		call.performClick();
		Intent dial = shadowOf(activity).getNextStartedActivity();
		// ACTION_CALL places the call directly, with no dialler screen in between.
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:5559990000", dial.getDataString());
		shadowOf(activity.getMainLooper()).idle();
		// The event id toast is shown once the main looper runs.
		Toast toast = ShadowToast.getLatestToast();
		assertEquals("Event: 1001", ShadowToast.getTextOfLatestToast());
		int shown = ShadowToast.shownToastCount();
		ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
		// Over the next 29 s the toast is shown again about once a second and is not yet
		// cancelled; by 31 s it is, the pattern Tools.longToast gives for 30000 ms.
		assertTrue(ShadowToast.shownToastCount() >= shown+25);
		assertFalse(shadowOf(toast).isCancelled());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(shadowOf(toast).isCancelled());
	}

	@Test
	public void unreachableServerShowsRetryAndIsLogged() throws Exception {
		SMSEvent event = storeEvent("1001", "5551230001", "0110");
		// Stopping the server makes the fetch fail; the finally restarts it even if opening
		// throws, so later tests can still reach it.
		StubServer.stop();
		ViewEventActivity activity;
		try {
			activity = open(event);
			runTasks();
		} finally {
			StubServer.start();
		}
		assertEquals(View.GONE, visibility(activity, R.id.loading_message));
		// A failed fetch swaps the loading message for the failure message and a Retry button.
		assertEquals(View.VISIBLE, visibility(activity, R.id.network_failed_message));
		assertEquals(View.VISIBLE, visibility(activity, R.id.retry_btn));
		List<NetworkErrorMessage> errors = new Config(context).getNetworkErrors();
		assertEquals(1, errors.size());
		// Exactly one error is logged, its address being the event-info request for this event id
		// and PNN.
		assertTrue(errors.get(0).address.startsWith("https://admin.service.example/servlet/alertcast.getBBeventInfo?event=1001&pnn=5551230001"));
		// With the server back, Retry fetches again and the network section hides.
		activity.findViewById(R.id.retry_btn).performClick();
		runTasks();
		assertEquals(View.GONE, visibility(activity, R.id.network_section));
		assertEquals(TEXT_1001, text(activity, R.id.event_text));
	}

	@Test
	public void invalidPnnTwiceKeepsEnterPnn() {
		ViewEventActivity activity = open(storeEvent("1001", "5550000000", "0110"));
		runTasks();
		// A menu refresh asks again with the same bad PNN and gets the same rejection, so Enter
		// PNN stays.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.view_event_menu_refresh));
		runTasks();
		assertTrue(stored("1001").badPNN);
		assertEquals(View.VISIBLE, visibility(activity, R.id.enter_pnn_btn));
	}

	@Test
	public void menuRefreshAsksForTextAndVoiceAgain() {
		ViewEventActivity activity = open(storeFetched("1001", "0110", "Old text", "old.mp3"));
		// Fetched just now with text, so opening makes no request.
		assertEquals(View.GONE, visibility(activity, R.id.network_section));
		assertTrue(shadowOf(activity).clickMenuItem(R.id.view_event_menu_refresh));
		runTasks();
		assertEquals(TEXT_1001, text(activity, R.id.event_text));
		// The forced refresh replaced both the old text and the old voice file name.
		assertEquals("event.1001.audio.mp3", stored("1001").audio);
	}
}
