/*
 * Runs HTTP GET requests off the main thread and merges every tab-separated key/value line of each
 * reply into one map. doInBackground fetches the URLs in order, downloadFile parses each body and
 * publishes progress as a percentage, and the main-thread callbacks pass start, progress, result
 * and cancellation on to an optional listener.
 */
package com.alsaro.alertcastresponse;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class NetworkTask extends AsyncTask<URL, Integer, Map<String, String>> {
	private Context context;
	private NetworkTaskListener listener;
	
	public NetworkTask(Context context) {
		// The context becomes the listener when it implements NetworkTaskListener; otherwise no
		// callbacks are made.
		this(context, (context instanceof NetworkTaskListener ? (NetworkTaskListener)context : null));
	}

	public NetworkTask(Context context, NetworkTaskListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
    protected void onPreExecute() {
		if (listener!=null)
			listener.onStarting();
		super.onPreExecute();
	}

	@Override
    protected void onProgressUpdate(Integer... progress) {
		if (listener!=null)
			listener.onUpdate();
		super.onProgressUpdate(progress);
	}
	
	@Override
    protected void onPostExecute(Map<String, String> result) {
		// The map is never null, but it is empty when every request failed.
		if (listener!=null)
			listener.onFinished(result);
		super.onPostExecute(result);
	}
	
	@Override
    protected void onCancelled() {
		if (listener!=null)
			listener.onCancel();
		super.onCancelled();
	}
	
	@Override
	protected Map<String, String> doInBackground(URL... urls) {
		disableConnectionReuseIfNecessary();
		Map<String, String> ret = new HashMap<String, String>();
		int count = urls.length;
		int maxprog = count+1;
		int curprog = 1;
		// Progress is split into count+1 equal steps. With one URL maxprog is 2, so 50 is
		// published first, lines read inside downloadFile may publish 51 up to 99, and 100 follows
		// when it returns.
		publishProgress(100/maxprog);
		for (int i=0; i<count; i++) {
			// The boolean result is ignored: a failed URL adds no keys, and later replies
			// overwrite keys set by earlier ones.
			downloadFile(urls[i], ret, (curprog*100)/maxprog, ((curprog+1)*100)/maxprog);
            publishProgress((++curprog*100)/maxprog);
		}
		return(ret);
	}

	private void disableConnectionReuseIfNecessary() {
	    // Sets a process-wide property that turns off HTTP keep-alive for all later connections.
	    System.setProperty("http.keepAlive", "false");
	}
	
	public boolean downloadFile(URL url, Map<String, String> ret, int curprog, int maxprog) {
		boolean result = false;
		try {
			Log.i("NetworkTask", "doInBackground: Creating socket");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			int code = conn.getResponseCode();
			if (code!=HttpURLConnection.HTTP_OK) {
				Log.i("NetworkTask", "Server returned: "+code);
				conn.disconnect();
				return(false);
			}
			BufferedReader inp = new BufferedReader(new InputStreamReader(conn.getInputStream()), 10000);
			try {
				String line = inp.readLine();
				while (line!=null) {
					if (line.length()<100)
						Log.i("NetworkTask", "data: "+line);
					else
						Log.i("NetworkTask", "data: "+line.substring(0, 100)+"...");
					// each line holds tab-separated key/value pairs
					String values[] = line.split("\t");
					// Pairs are taken two at a time: a line holding status, closed, response and 2
					// separated by tabs gives status=closed and response=2, and a trailing lone
					// key maps to null.
					for (int idx=0; idx<values.length; idx+=2) {
						if (idx+1<values.length)
							ret.put(values[idx], values[idx+1]);
						else
							ret.put(values[idx], null);
					}
		            // Each line raises progress by one point until it reaches just below the
		            // caller's upper bound, so long replies stop reporting early.
		            if (++curprog<maxprog)
		                publishProgress(curprog);
					line = inp.readLine();
				}
				result = true;
			} catch (IOException e) {
				Log.i("NetworkTask", "doInBackground: IOException", e);
				new Config(context).addNetworkError(url.toString(), e);
				result = false;
			} catch (Exception e) {
				Log.i("NetworkTask", "doInBackground: Exception", e);
				result = false;
			} finally {
				inp.close();
		        conn.disconnect();
		   }
		} catch (IOException e) {
			Log.i("NetworkTask", "open/close failed", e);
			new Config(context).addNetworkError(url.toString(), e);
		} catch (Exception e) {
			Log.i("NetworkTask", "open/close failed", e);
		}
		Log.i("NetworkTask", "doInBackground: Finished");
		return(result);
	}
}
