/*
 * Shows one alert event that arrives in the launching intent under "smsevent", swaps it for the
 * copy returned by Config, and decides whether to ask the server for fresh status through
 * DownloadEvent. updateFields turns the event plus the loading, networkfailed and isplaying flags
 * into the visibility of every section and button, and the playback, network and dialog callbacks
 * call it again after they change state. Audio uses a single MediaPlayer guarded by
 * synchronized(this), and restartat carries the playback position across onPause and
 * instance-state recreation. Each refresh started by refreshMessage is bracketed by the listener
 * callbacks onStarting and then onCancel or onFinished.
 */
package com.alsaro.alertcastresponse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

public class ViewEventActivity extends Activity implements View.OnClickListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, DialogInterface.OnDismissListener, 
	NetworkTaskListener
{
	/**
	 * Keys for the saved-instance Bundle that are written in onSaveInstanceState and read back at
	 * the start of onCreate.
	 */
	private static final String RESTART_AT = "RESTART_AT";
	private static final String NETWORK_STATUS = "NETWORK_STATUS";

	
	private TextView fromname;
	private TextView eventnum;
	private TextView status;
	private TextView text;
	private TextView noaudio;
	
	private TableRow statusrow;
	
	private View noticesection;
	private View eventclosedtext;
	private View eventstaletext;
	
	private View networksection;
	private View loadingmsg;
	private View networkfailedmsg;
	private Button retrybtn;

	private View textsection;
	
	private Button enterPNNbtn;
	private Button waitbtn;
	private Button playbtn;
	private Button pausebtn;
	private Button respbtn;
	private Button resp2btn;
	private Button callbtn;
	private Button closebtn;
	
	/**
	 * Replaced by Config's stored copy in onCreate and again after each download that returns a
	 * status.
	 */
	private SMSEvent event;
	private MediaPlayer mediaplayer = null;
	private boolean isplaying = false;
	/**
	 * Playback position in milliseconds, as returned by getCurrentPosition; a positive value makes
	 * onCreate resume playback and onPrepared seek before starting.
	 */
	private int restartat = 0;
	/**
	 * loading is true from refreshMessage until onCancel or onFinished and blocks a second
	 * download; networkfailed survives recreation and suppresses the automatic refresh in
	 * onCreate.
	 */
	boolean loading = false;
	boolean networkfailed = false;
	
	private NetworkProgressDialog progressdlg;

	
	@Override
	public void onCreate(Bundle saved)
	{
		super.onCreate(saved);

		setContentView(R.layout.view_event);
		
		// These flags are restored before the refresh decision below, so a screen recreated after
		// a network failure shows the retry button instead of fetching again.
		if (saved != null)
		{
			restartat = saved.getInt(RESTART_AT);
			networkfailed = saved.getBoolean(NETWORK_STATUS);
		}
		
		fromname = (TextView) this.findViewById(R.id.event_from);
		eventnum = (TextView) this.findViewById(R.id.event_id);
		statusrow = (TableRow) this.findViewById(R.id.event_status_row);
		status = (TextView) this.findViewById(R.id.event_status);
		noticesection = this.findViewById(R.id.event_notice_section);
		eventclosedtext = this.findViewById(R.id.event_closed_text);
		eventstaletext = this.findViewById(R.id.event_stale_text);
		networksection = this.findViewById(R.id.network_section);
		loadingmsg = this.findViewById(R.id.loading_message);
		networkfailedmsg = this.findViewById(R.id.network_failed_message);
		retrybtn = (Button) this.findViewById(R.id.retry_btn);
		textsection = this.findViewById(R.id.event_text_section);
		text = (TextView) this.findViewById(R.id.event_text);
		waitbtn = (Button) this.findViewById(R.id.wait_btn);
		playbtn = (Button) this.findViewById(R.id.play_btn);
		pausebtn = (Button) this.findViewById(R.id.pause_btn);
		noaudio = (TextView) this.findViewById(R.id.event_no_audio);
		enterPNNbtn = (Button) this.findViewById(R.id.enter_pnn_btn);
		respbtn = (Button) this.findViewById(R.id.pick_response_btn);
		resp2btn = (Button) this.findViewById(R.id.change_response_btn);
		callbtn = (Button) this.findViewById(R.id.call_back_btn);
		closebtn = (Button) this.findViewById(R.id.close_btn);
		
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		event = (SMSEvent) bundle.get("smsevent");
		
		// A placeholder event with id "Invalid" lets the rest of the screen render when the intent
		// carried no event.
		if (event == null)
		{
	    	Toast.makeText(this.getApplicationContext(), "Invalid event ID", Toast.LENGTH_LONG).show();
	    	event = new SMSEvent("Invalid", "", "", "", "");
		}

		Config config = new Config(this.getApplicationContext());
		
		event = config.getEvent(event);
	    
	    fromname.setText(event.name);
	    eventnum.setText(event.id);
	    
	    retrybtn.setOnClickListener(this);
	    waitbtn.setOnClickListener(this);
	    playbtn.setOnClickListener(this);
	    pausebtn.setOnClickListener(this);
	    enterPNNbtn.setOnClickListener(this);
	    respbtn.setOnClickListener(this);
	    resp2btn.setOnClickListener(this);
	    callbtn.setOnClickListener(this);
	    closebtn.setOnClickListener(this);

	    waitbtn.setEnabled(false);
	    mediaplayer = null;
	    isplaying = false;
	    
	    boolean refresh = false;

	    // Closed events are never refreshed automatically.
	    if (!event.isClosed && !networkfailed)
	    {
		    
		    // if there is no audio content and the event thinks there is, fetch current
		    // status from the server
		    if ((event.hasAudio && event.audio == null) ||
		    	(event.hasText && event.text == null))
		    {
		    	// Missing text or audio only forces a fetch when the PNN is not marked bad,
		    	// because the PNN must be fixed first.
		    	if (event.badPNN == false) refresh = true;
		    }
		    
		    // If event is not responded, refresh event status; if event is responded,
		    // refresh only once it is more than 3 hours old.
		    
		    // get the timestamp of when we last asked the server for this message's status.  If it's
		    // more than 2 minutes old, then refresh.
		    
		    if (refresh == false)
		    {
		    	// Example: last fetched 90 s ago gives 90000 < 120000, so no request; 3 minutes
		    	// ago gives 180000 >= 120000, so an unanswered event refreshes, while an answered
		    	// one also needs createdAt more than 10,800,000 ms (3 h) in the past.
		    	Date lastfetch = event.getLastFetch();
		    	Date now = new Date();
		    	if (now.getTime() - lastfetch.getTime() >= 2 * 60 * 1000)
		    	{
		    		if (event.response == 0) refreshMessage(false);
		    		else
		    		{
		    			// if more than 3 hrs old, refresh status to confirm
		    			if ((event.createdAt + (3L * 60 * 60 * 1000)) < (new Date()).getTime())
		    				refreshMessage(false);
		    		}
		    	}
		    }

		}
		
		// Missing content forces the fetch here; the time-based branch above has already called
		// refreshMessage itself, and the loading guard stops a duplicate request.
		if (refresh) refreshMessage(false);
	    
	    // Runs after any refreshMessage call so the loading message is already shown.
	    updateFields();

	    // Playback resumes after recreation from the saved position; mediaplayer was just cleared,
	    // so startPlayback builds a new player.
	    if (restartat > 0) startPlayback();
	}

	/**
	 * Recomputes visibility from scratch each time, so calling it repeatedly is harmless and
	 * callers use it after any change to the event or the flags.
	 */
	private void updateFields()
	{
		
		// if the event has been responded to, show the response under a status area
		if (event.response == 0)
		{
			statusrow.setVisibility(View.GONE);
		}
		else
		{
			statusrow.setVisibility(View.VISIBLE);
			status.setText(event.getResponseText());
		}
		
		if (event.isClosed)
		{
			noticesection.setVisibility(View.VISIBLE);
			eventclosedtext.setVisibility(View.VISIBLE);
			eventstaletext.setVisibility(View.GONE);
		}
		else
		{
			// if event still hasn't been marked as closed after 2 hours plus,
			// show it as stale.
			if ((event.createdAt + (2L * 60 * 60 * 1000)) < (new Date()).getTime())
			{
				noticesection.setVisibility(View.VISIBLE);
				eventclosedtext.setVisibility(View.GONE);
				eventstaletext.setVisibility(View.VISIBLE);
			}
			else noticesection.setVisibility(View.GONE);
		}

		// Loading takes precedence over a failure, though refreshMessage already clears
		// networkfailed when it starts a request.
		if (loading)
		{
			networksection.setVisibility(View.VISIBLE);
			loadingmsg.setVisibility(View.VISIBLE);
			networkfailedmsg.setVisibility(View.GONE);
			retrybtn.setVisibility(View.GONE);
		}
		else if (networkfailed)
		{
			networksection.setVisibility(View.VISIBLE);
			loadingmsg.setVisibility(View.GONE);
			networkfailedmsg.setVisibility(View.VISIBLE);
			retrybtn.setVisibility(View.VISIBLE);
		}
		else networksection.setVisibility(View.GONE);
		
		// Set only when downloaded text or audio is present; the response buttons further down
		// stay hidden without it.
		boolean canrespond = false;
		
		// text section
	    if (event.hasText)
	    {
	    	// text has arrived, enable response
	    	if (event.text != null)
	    	{
	    		canrespond = true;
	    		textsection.setVisibility(View.VISIBLE);
	    		text.setText(event.text);
	    	}
	    	else if (event.isClosed)
	    	{
	    		textsection.setVisibility(View.GONE);
	    	}
	    	else
	    	{
	    		// event not closed, text not downloaded yet
	    		textsection.setVisibility(View.GONE);
	    	}
	    }
	    else
	    {
	    	// no text for this event
	    	textsection.setVisibility(View.GONE);
	    }
	    
	    // audio section
	    if (event.hasAudio)
	    {
	    	// audio has arrived, enable player
	    	if (event.audio != null)
	    	{
	    		canrespond = true;
	    		
	    		// The play and pause buttons swap according to isplaying, which the playback
	    		// callbacks keep current.
	    		if (isplaying)
	    		{
		    		waitbtn.setVisibility(View.GONE);
		    		playbtn.setVisibility(View.GONE);
		    		pausebtn.setVisibility(View.VISIBLE);
		    		noaudio.setVisibility(View.GONE);
	    		}
	    		else
	    		{
		    		waitbtn.setVisibility(View.GONE);
		    		playbtn.setVisibility(View.VISIBLE);
		    		pausebtn.setVisibility(View.GONE);
		    		noaudio.setVisibility(View.GONE);
	    		}
	    	}
	    	else if (event.isClosed)
	    	{
	    		waitbtn.setVisibility(View.GONE);
	    		playbtn.setVisibility(View.GONE);
	    		pausebtn.setVisibility(View.GONE);
	    		noaudio.setVisibility(View.VISIBLE);
	    	}
	    	// if badpnn, and no audio, then no reason to wait for audio fetch to arrive.
	    	else if (event.badPNN)
	    	{
	    		waitbtn.setVisibility(View.GONE);
	    		playbtn.setVisibility(View.GONE);
	    		pausebtn.setVisibility(View.GONE);
	    		noaudio.setVisibility(View.GONE);
	    	}
	    	else
	    	{
	    		// event not closed, no audio yet, show the wait button.
	    		waitbtn.setVisibility(View.VISIBLE);
	    		playbtn.setVisibility(View.GONE);
	    		pausebtn.setVisibility(View.GONE);
	    		noaudio.setVisibility(View.GONE);
	    	}
	    }
	    else
	    {
	    	// no audio for this item
    		waitbtn.setVisibility(View.GONE);
    		playbtn.setVisibility(View.GONE);
    		pausebtn.setVisibility(View.GONE);
    		noaudio.setVisibility(View.GONE);
	    }
	    
	    // A closed event hides every action except close; an express event hides the PNN and
	    // response buttons but can still offer the call button.
	    if (event.isClosed)
	    {
			enterPNNbtn.setVisibility(View.GONE);
	    	respbtn.setVisibility(View.GONE);
	    	resp2btn.setVisibility(View.GONE);
	    	callbtn.setVisibility(View.GONE);
	    }
	    else
	    {
	    	if (event.isExpress)
	    	{
	    		enterPNNbtn.setVisibility(View.GONE);
	    		respbtn.setVisibility(View.GONE);
	    		resp2btn.setVisibility(View.GONE);
	    	}
	    	else
	    	{
	    		if (event.badPNN)
	    		{
	    			enterPNNbtn.setVisibility(View.VISIBLE);
	    			respbtn.setVisibility(View.GONE);
	    			resp2btn.setVisibility(View.GONE);
	    		}
	    		else
	    		{
	    			enterPNNbtn.setVisibility(View.GONE);

	    			// respbtn picks a first response and resp2btn changes an existing one; both
	    			// open the same dialog.
	    			if (canrespond == true)
	    			{
		    			if (event.response == 0)
		    			{
		    				respbtn.setVisibility(View.VISIBLE);
		    				resp2btn.setVisibility(View.GONE);
		    			}
		    			else
		    			{
		    				respbtn.setVisibility(View.GONE);
		    				resp2btn.setVisibility(View.VISIBLE);
		    			}
	    			}
	    			else
	    			{
	    				respbtn.setVisibility(View.GONE);
	    				resp2btn.setVisibility(View.GONE);
	    			}
	    		}
	    	}

		    // The call button needs an audio event and a non-empty phone number, and it is
		    // labelled with that number.
		    if (event.hasAudio && event.phone.length() > 0)
	    	{
	    		callbtn.setVisibility(View.VISIBLE);
	    		callbtn.setText("Call " + event.phone);
	    	}
	    	else
	    	{
	    		callbtn.setVisibility(View.GONE);
	    	}
	    }

		closebtn.setVisibility(View.VISIBLE);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.view_event_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = true;
		
		// Only the menu refresh asks for a full refresh; the retry button, the PNN dialog and
		// onCreate pass false.
		switch (item.getItemId())
		{
			case R.id.menu_about: showAboutUs(); break;
			case R.id.view_event_menu_refresh: refreshMessage(true); break;
			case R.id.view_event_menu_close: dismissView(); break;
			default: consumed = super.onOptionsItemSelected(item); break;
		}
		
		return consumed;
	}
	
	private void showAboutUs()
	{
		Intent intent = new Intent(this, AboutActivity.class);
		this.startActivity(intent);
	}
	
	public void onClick(View button)
	{
		// Buttons are matched by identity; the wait button is disabled in onCreate and a click on
		// it does nothing.
		if (button == retrybtn)	refreshMessage(false);
		if (button == waitbtn) {}
		if (button == playbtn) startPlayback();
		if (button == pausebtn) pausePlayback();
		if (button == enterPNNbtn) enterPNN();
		if (button == callbtn) placeCall();
		if (button == respbtn) pickResponse();
		if (button == resp2btn) pickResponse();
		if (button == closebtn) dismissView();
	}
	
	private void placeCall()
	{
		String url = "tel:" + event.phone;
		
		// ACTION_CALL places the call directly rather than opening the dialer, which requires the
		// CALL_PHONE permission.
		Intent placecallintent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
		this.startActivity(placecallintent);
		
		Toast toast = Toast.makeText(this.getApplicationContext(),
				"Event: " + event.id, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
		Tools.longToast(toast, 30000);
	}
	
	private void dismissView()
	{
		// The caller receives RESULT_OK with "dismissed" set to "true", the same result
		// ViewTestActivity returns.
		Intent intent = new Intent();
		intent.putExtra("dismissed", "true");
		this.setResult(Activity.RESULT_OK, intent);
		this.finish();
	}

	/**
	 * Resumes an existing player directly; otherwise builds one from the audio file in the app's
	 * private files and prepares it synchronously, and onPrepared seeks and starts. On an
	 * IOException the error is logged and the new player released, so the next tap builds
	 * another.
	 */
	private void startPlayback()
	{
		FileInputStream fis;
		
		if (event.audio != null)
		{
			try
			{
				synchronized (this)
				{
					if (mediaplayer != null)
					{
						mediaplayer.start();
						isplaying = true;
					}
					else
					{
						mediaplayer = new MediaPlayer();
						fis = this.openFileInput(event.audio);
						mediaplayer.setDataSource(fis.getFD());
						// The stream can be closed once setDataSource(FileDescriptor) returns,
						// because the player keeps its own reference.
						fis.close();
						mediaplayer.setOnPreparedListener(this);
						mediaplayer.setOnCompletionListener(this);
						// prepare() is synchronous, and the onPrepared callback does the seek and
						// start and sets isplaying.
						mediaplayer.prepare();
					}
					
					updateFields();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				synchronized (this)
				{
					mediaplayer.release();
					mediaplayer = null;
				}
			}
		}
	}

	/**
	 * The player is kept, so the next startPlayback resumes from the same position rather than
	 * rebuilding.
	 */
	private void pausePlayback()
	{
		synchronized (this)
		{
			if (mediaplayer != null) mediaplayer.pause();
			
			isplaying = false;
		}
		
		updateFields();
	}
	
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		synchronized (this)
		{
			// Completion releases the player; only the current player clears the field, and
			// restartat returns to 0 so a recreated screen does not replay a finished clip.
			mp.release();
			if (mediaplayer == mp)
			{
				mediaplayer = null;
				if (isplaying == true) restartat = 0;
			}
			
			isplaying = false;
		}

		updateFields();
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		synchronized (this)
		{
			// Callbacks from a player that is no longer current are ignored.
			if (mediaplayer == mp)
			{
				if (restartat > 0) mediaplayer.seekTo(restartat);
				mediaplayer.start();
				isplaying = true;
			}
		}

		updateFields();
	}

	/**
	 * We're pausing, record position and release the media player.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		synchronized (this)
		{
			if (mediaplayer != null)
			{
				// The position is read before release, so onSaveInstanceState can store restartat
				// even though the player is gone.
				restartat = mediaplayer.getCurrentPosition();
				mediaplayer.release();
				mediaplayer = null;
			}
			isplaying = false;
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Display a dialog asking the user to enter their PNN number
	 */
	private void enterPNN()
	{
		final EditText input = new EditText(this);
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this)
			.setTitle("Enter PNN")
			.setMessage("Please enter your primary notification number")
			.setView(input)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Empty input is ignored; a value replaces event.pnn, is stored and
						// triggers a refresh.
						String value = input.getText().toString();
						if (value != null && value.length() > 0)
						{
							event.pnn = value;
							new Config(getApplicationContext()).updateEvent(event);
							refreshMessage(false);
						}
					}
				})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton) {}
				});
		
		alert.show();
	}

	/**
	 * Record audio position and network status so they survive recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		synchronized (this)
		{
			// onPause may have released the player already and kept its position in restartat.
			if (mediaplayer != null)
			{
				restartat = mediaplayer.getCurrentPosition();
			}
			outState.putInt(RESTART_AT, restartat);
		}
		
		outState.putBoolean(NETWORK_STATUS, networkfailed);
	}

	private void pickResponse()
	{
		// The dialog receives this same event object, and onDismiss redraws afterwards so its
		// changes appear.
		PickResponseDialog dialog = new PickResponseDialog(this, event);
		dialog.setOnDismissListener(this);
		dialog.show();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		if (dialog instanceof PickResponseDialog)
		{
			updateFields();
		}
	}
	
	/**
	 * The DownloadEvent is not kept; it reports back through the NetworkTaskListener callbacks
	 * below.
	 */
	private void refreshMessage(boolean fullrefresh)
	{
		// don't start another one while one is in progress
		if (!loading)
		{
			loading = true;
			networkfailed = false;
			new DownloadEvent(this, event.id, fullrefresh);
		}
	}

	@Override
	public void onStarting()
	{
		// A new progress dialog is made for each request, and onCancel or onFinished dismisses it.
		progressdlg = new NetworkProgressDialog(this);
		progressdlg.show();
		progressdlg.updateMsg("please wait...");
	}

	@Override
	public void onUpdate() {}

	@Override
	public void onCancel() 
	{
		loading = false;
		progressdlg.dismiss();
		updateFields();
	}
	
	public void onFinished(Map<String,String> result)
	{
		progressdlg.dismiss();
		loading = false;
		
    	// Only a missing "status" key counts as a failure; any status value reloads the event from
    	// Config and redraws.
    	String status = result.get("status");

    	if (status == null)
    	{
	    	Toast.makeText(this.getApplicationContext(), "Unable to connect to Alertcast server", Toast.LENGTH_SHORT).show();
	    	networkfailed = true;
	    	updateFields();
    	}
    	else
    	{
    		Config config = new Config(this.getApplicationContext());
    		event = config.getEvent(event);
			updateFields();
    	}
	}
}
