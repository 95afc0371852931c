/*
 * Fetches one stored event's current state from the server and merges the reply into the stored
 * copy. The constructor looks the event up in Config and, if it is found, builds the query and
 * starts the inherited NetworkTask at once; an unknown id starts nothing. When the task ends,
 * onPostExecute reloads the event, applies the status, response, text and voice from the reply,
 * saves it, and then lets NetworkTask notify the listener.
 */
package com.alsaro.alertcastresponse;

import android.content.Context;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

// Call from activity:
//     DownloadEvent task = new DownloadEvent(this, eventid);

public class DownloadEvent extends NetworkTask {
	private Context context;
	private String eventid;
	/**
	 * Buffer size in bytes used while decoding the voice data.
	 */
	final int blocksize = 10000;
	
	public DownloadEvent(Context context, String id) {
		super(context);
		init(context, id, false);
	}
	/**
	 * With refresh true, text and voice are requested again even when they are already stored.
	 */
	public DownloadEvent(Context context, String id, boolean refresh) {
		super(context);
		init(context, id, refresh);
	}

	private void init(Context context, String id, boolean refresh) {
		this.context = context;
		this.eventid = id.intern();
		Config config = new Config(context);
		SMSEvent event = config.getEvent(eventid);
		if (event!=null) {
			// request format: alertcast.getBBeventInfo?event=<id>&pnn=<pnn>[&text=1][&voice=1]
			try {
				String options = "event="+event.id+"&pnn="+event.pnn;
				// For example, with hasText true and no stored text, "&text=1" is added even when
				// refresh is false; when text is already stored it is added only on refresh.
				if (event.hasText && (event.text==null || refresh))
					options += "&text=1";
				if (event.hasAudio && (event.audio==null || refresh))
					options += "&voice=1";
				URL url = new URL("https://admin.service.example/servlet/alertcast.getBBeventInfo?"+options);
				execute(url);
			} catch (MalformedURLException e) {
				Log.i("ViewEventActivity", "refreshMessage", e);
			}
		}
	}
	
	@Override
    protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
    protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
	}
	
	@Override
    protected void onPostExecute(Map<String, String> result) {
		// With no status in the reply, or with the event removed meanwhile, nothing is saved; the
		// listener is told in every case.
		String status = result.get("status");
		Config config = new Config(context);
		SMSEvent event = config.getEvent(eventid);
		if (status!=null && event!=null) {
			// update event
			event.setLastFetch();
			// Any status other than "closed" marks the event as open again.
			boolean closed = status.equals("closed");
			if (event.isClosed!=closed)
				event.isClosed = closed;
			// This branch saves only the flag, the last-fetch time and the closed state; response,
			// text and voice in the reply are skipped.
			if (status.equals("invalid pnn") && !event.badPNN) {
				// on first time seeing bad PNN, flag it and save
				event.badPNN = true;
				config.updateEvent(event);
			} else {
				// A repeated "invalid pnn" leaves badPNN set.
				if (event.badPNN && !status.equals("invalid pnn"))
					event.badPNN = false;
				String response = result.get("response");
				if (response!=null) {
					try {
						int value = Integer.parseInt(response);
						// A reply of 0 never clears a response that is already recorded.
						if (value!=0 && event.response!=value)
							event.response = value;
					} catch (Exception e) {
						Log.i("ViewEventActivity", "failed to parse response", e);
					}
				}
				String text = result.get("text");
				if (text!=null && (event.text==null || !event.text.equals(text)))
					event.text = text;
				String voice = result.get("voice");
				if (voice!=null) {
					String filename = "event."+event.id+".audio.mp3";
					// event.audio is set only after the whole file decodes; on failure it keeps
					// its old value.
					if (decode(voice, filename))
						event.audio = filename;
				}
				config.updateEvent(event);
			}
		}
		super.onPostExecute(result);
	}
	
	@Override
    protected void onCancelled() {
		super.onCancelled();
	}
	
	/**
	 * Runs on the main thread from onPostExecute. It decodes the Base64 text in blocks of up to
	 * blocksize bytes into the app-private file, replacing that file, and returns false on any
	 * IOException.
	 */
	private boolean decode(String voice, String filename) {
		Log.i("ViewEventPlayActivity", "decode voice: length "+voice.length());
		FileOutputStream out = null;
		try {
			out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			long written = 0;
			Base64InputStream inp = new Base64InputStream(new ByteArrayInputStream(voice.getBytes()), Base64.DEFAULT);
			byte data[] = new byte[blocksize];
			int read = inp.read(data);
			while (read>0) {
				out.write(data, 0, read);
				written += read;
				read = inp.read(data);
			}
			Log.i("ViewEventPlayActivity", "wrote "+written+" bytes");
			inp.close();
			return(true);
		} catch (IOException ex) {
			Log.i("ViewEventPlayActivity", "decode", ex);
			return(false);
		} finally {
			if (out!=null) {
				try {
					out.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}
}
