/*
 * Drives the launcher list under Robolectric, with events stored straight into Config: their sort
 * order, the test and needs-response marks on each row, which screen a tap opens, reloading on
 * return, and the row and options menus. start() must run after the events are stored, because the
 * activity reads the store on resume.
 */
package com.alsaro.alertcastresponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class AlertcastResponseActivityTest extends AppTest {
	private ActivityController<AlertcastResponseActivity> controller;
	private AlertcastResponseActivity activity;
	private ListView list;

	private void start() {
		// setup() runs create, start and resume and makes the activity visible, so the list is
		// filled when this returns.
		controller = Robolectric.buildActivity(AlertcastResponseActivity.class).setup();
		activity = controller.get();
		list = (ListView)activity.findViewById(R.id.alertcastEventList);
	}

	/** The row at position, laid out as the list shows it. */
	private View row(int position) {
		// A null convertView makes the adapter build a new row on each call, independent of which
		// rows the ListView has laid out.
		return list.getAdapter().getView(position, null, list);
	}

	private String label(int position) {
		return ((TextView)row(position).findViewById(R.id.event_label)).getText().toString();
	}

	@Test
	public void listsStoredEventsInOrderAndOpensThem() {
		// Stored with the higher id first, so the order seen comes from sorting, not insertion:
		// flags 1000 make id 10 a test, flags 0110 make id 20 not a test.
		storeEvent("20", "5551230001", "0110");
		storeEvent("10", "5551230001", "1000");
		start();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.alertcastEventEmpty).getVisibility());
		assertTrue(label(0).endsWith(" Event 10: Acme"));
		assertTrue(label(1).endsWith(" Event 20: Acme"));
		// The test event in row 0 hides the needs-response mark; the other event shows it.
		assertEquals(View.GONE, row(0).findViewById(R.id.need_response).getVisibility());
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.need_response).getVisibility());

		// Row 0 is the test event, so it opens ViewTestActivity; row 1 opens ViewEventActivity
		// with id 20 in the extra.
		shadowOf(list).performItemClick(0);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(ViewTestActivity.class.getName(), opened.getComponent().getClassName());
		shadowOf(list).performItemClick(1);
		opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(ViewEventActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("20", ((SMSEvent)opened.getSerializableExtra("smsevent")).id);
	}

	@Test
	public void showsNoMessagesAndIsCurrentOnReturn() {
		start();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.alertcastEventEmpty).getVisibility());
		storeEvent("30", "5551230001", "0110");
		// A full return trip through the lifecycle ends in onResume, which reloads the list and
		// picks up event 30.
		controller.pause().stop().restart().start().resume();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.alertcastEventEmpty).getVisibility());
	}

	/** Long-presses the row at position and picks item from the menu that shows. */
	private void itemMenu(int position, int item) {
		// getChildAt counts laid-out rows from the first one on screen, so it matches the adapter
		// position while the list is scrolled to the top.
		assertTrue(list.getChildAt(position).performLongClick());
		// Robolectric shows the context menu as an AlertDialog whose list items are the MenuItems.
		AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int idx=0; idx<items.getAdapter().getCount(); idx++)
			if (((MenuItem)items.getAdapter().getItem(idx)).getItemId() == item)
				shadowOf(items).performItemClick(idx);
		// Runs what the item click posted to the main thread, so the choice has been handled
		// before the caller asserts.
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void itemMenuViewsAndRemoves() {
		storeEvent("10", "5551230001", "1000");
		storeEvent("20", "5551230001", "0110");
		start();
		// After sorting, row 1 is id 20 and row 0 is id 10.
		itemMenu(1, R.id.event_list_item_view);
		assertEquals("20", ((SMSEvent)shadowOf(activity).getNextStartedActivity().getSerializableExtra("smsevent")).id);
		itemMenu(0, R.id.event_list_item_remove);
		assertNull(new Config(context).getEvent("10"));
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void mainMenuRemovesAllOpensAboutAndCloses() {
		storeEvent("10", "5551230001", "1000");
		start();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.main_menu_remove_all));
		assertTrue(new Config(context).getEvents().isEmpty());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.alertcastEventEmpty).getVisibility());
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_about));
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(activity).clickMenuItem(R.id.main_menu_close));
		assertTrue(activity.isFinishing());
	}
}
