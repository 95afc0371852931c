/*
 * Shows every stored SMSEvent in a ListView, reloaded from a fresh Config on each onResume and
 * sorted by SMSEvent's own ordering, with an empty-text view when there are none. A tap or the
 * View context item opens the event in ViewTestActivity or ViewEventActivity, passing it as the
 * "smsevent" extra. Remove and Remove all change the store first and then reload the list. The
 * events field must stay the list the adapter shows, because click and context-menu positions
 * index straight into it.
 */
package com.alsaro.alertcastresponse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The launcher screen: the stored events in SMSEvent's order, or the "no messages" text.
 */
public class AlertcastResponseActivity extends Activity implements AdapterView.OnItemClickListener {
	private ListView list;
	/**
	 * Same list object handed to the adapter, so an adapter position is also an index here; only
	 * refreshList replaces it.
	 */
	private List<SMSEvent> events;
	
	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		setContentView(R.layout.main);
		
		list = (ListView)findViewById(R.id.alertcastEventList);
		list.setEmptyView(findViewById(R.id.alertcastEventEmpty));
		list.setOnItemClickListener(this);
		// Makes a long press on a row call onCreateContextMenu, whose items onContextItemSelected
		// then handles.
		registerForContextMenu(list);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onResume also follows onCreate, so this is the first load too, and it picks up events
		// saved while another screen was in front.
		refreshList();
	}
	
	/**
	 * Reads the events from a new Config, so events stored meanwhile show.
	 */
	private void refreshList() {
		// Sorting this new ArrayList leaves the list Config returned in its own order.
		events = new ArrayList<SMSEvent>(new Config(this).getEvents());
		Collections.sort(events);
		list.setAdapter(new EventAdapter(this, R.layout.event_list_item, events));
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		openEvent(events.get(position));
	}
	
	private void openEvent(SMSEvent event) {
		Intent intent = new Intent(this, event.isTest ? ViewTestActivity.class : ViewEventActivity.class);
		intent.putExtra("smsevent", event);
		startActivity(intent);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		super.onCreateContextMenu(menu, view, info);
		getMenuInflater().inflate(R.menu.event_list_item_menu, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		SMSEvent event = events.get(((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position);
		switch (item.getItemId()) {
			case R.id.event_list_item_view: openEvent(event); return(true);
			case R.id.event_list_item_remove: new Config(this).removeEvent(event); refreshList(); return(true);
			default: return(super.onContextItemSelected(item));
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.main_menu_remove_all: new Config(this).removeAllEvents(); refreshList(); return(true);
			case R.id.menu_about: startActivity(new Intent(this, AboutActivity.class)); return(true);
			case R.id.main_menu_close: finish(); return(true);
			default: return(super.onOptionsItemSelected(item));
		}
	}
}
