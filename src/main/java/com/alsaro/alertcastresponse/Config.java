/*
 * Keeps two lists in app-private storage, the stored events and recent network errors, each saved
 * as one serialized Java object. Every public method loads its list into a per-instance cache
 * through read or readNet, changes it in memory, and writes the whole list back. Each Config
 * object fills its cache only once, so it sees writes made by other instances only if it was
 * created after them. File access is synchronized on the class, so no two file reads or writes run
 * at the same time.
 */
package com.alsaro.alertcastresponse;

import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Config {
	public static final String copyright = "Copyright 2012 Sample Vendor";
	
	private Context context;
	
	private static final String datafilename = "config.data.serialized";
	private List<SMSEvent> data = null;
	
	private static final String neterrfilename = "config.neterr.serialized";
	private List<NetworkErrorMessage> netdata = null;
	
	Config(Context context) {
		this.context = context;
	}
	
	/**
	 * updateEvent saves on its own, so when the event already exists the list is written twice.
	 */
	public void addEvent(SMSEvent event) {
		read();
		if (hasEvent(event))
			updateEvent(event);
		else
			data.add(event);
		write();
	}
	
	public void addNetworkError(String adr, IOException e) {
		readNet();
		NetworkErrorMessage msg = new NetworkErrorMessage(adr, e);
		netdata.add(msg);
		// Keeps at most 30 entries by dropping the oldest once a 31st is added.
		if (netdata.size()>30)
			netdata.remove(0);
		writeNet();
	}
	
	public List<NetworkErrorMessage> getNetworkErrors() {
		readNet();
		return(netdata);
	}
	
	/**
	 * Falls back to the given event when no stored event has the same id or the lookup throws, so
	 * the result is null only when the argument is null.
	 */
	public SMSEvent getEvent(SMSEvent event) {
		SMSEvent updated;
		try {
			updated = getEvent(event.id);
			if (updated!=null)
				return(updated);
		} catch (Exception e) {
			Log.w("Config: Failed to fetch updated event information for event: "+event, e);
		}
		return(event);
	}
	
	/**
	 * Linear scan that returns the first stored event whose id equals the given one, or null.
	 */
	public SMSEvent getEvent(String id) {
		read();
		for (int idx=0; idx<data.size(); idx++) {
			if (data.get(idx).id.equals(id))
				return(data.get(idx));
		}
		return(null);
	}
	
	/**
	 * Returns the cached list itself, so changes a caller makes reach the file on this instance's
	 * next write.
	 */
	public List<SMSEvent> getEvents() {
		read();
		return(data);
	}
	
	public boolean hasEvent(SMSEvent event) {
		read();
		return(data.contains(event));
	}
	
	/**
	 * Skips read(): the cache is replaced by an empty list and the file is overwritten with it.
	 */
	public boolean removeAllEvents() {
		data = new ArrayList<SMSEvent>();
		write();
		return(true);
	}
	
	public boolean removeEvent(SMSEvent event) {
		read();
		try {
			return(data.remove(event));
		} finally {
			write();
		}
	}
	
	public void updateEvent(SMSEvent event) {
		read();
		int idx = data.indexOf(event);
		if (idx>=0)
			data.set(idx, event);
		else
			data.add(event);
		write();
	}
	
	/**
	 * A missing or unreadable file leaves an empty list, and the next write saves that list over
	 * the file.
	 */
	private void read() {
		if (data==null)
			data = (List<SMSEvent>)readFile(datafilename);
		if (data==null)
			data = new ArrayList<SMSEvent>();
	}
	
	private void write() {
		if (data!=null)
			writeFile(data, datafilename);
	}
	
	private void readNet() {
		if (netdata==null)
			netdata = (List<NetworkErrorMessage>)readFile(neterrfilename);
		if (netdata==null)
			netdata = new ArrayList<NetworkErrorMessage>();
	}
	
	private void writeNet() {
		if (netdata!=null)
			writeFile(netdata, neterrfilename);
	}
	
	private Object readFile(String filename) {
		synchronized (Config.class) {
			ObjectInputStream is = null;
			Object ret = null;
			try {
				is = new ObjectInputStream(context.openFileInput(filename));
				ret = is.readObject();
			} catch (FileNotFoundException e) {
				ret = null;
			} catch (IOException e) {
				e.printStackTrace();
				ret = null;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				ret = null;
			} finally {
				if (is!=null) {
					try {
						is.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
			return(ret);
		}
	}
	
	private void writeFile(Object data, String filename) {
		synchronized (Config.class) {
			ObjectOutputStream os = null;
			if (data==null)
				return;
			try {
				os = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
				os.writeObject(data);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (os!=null) {
					try {
						os.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}
	}
	
	public SMSEvent refreshEvent(SMSEvent event) {
		SMSEvent tmp = getEvent(event.id);
		if (tmp!=null)
			return(tmp);
		return(event);
	}
}
