/*
 * Holds one alert event parsed from an SMS, with response codes, label tables and flag fields. The
 * constructor reads the four flag characters and reduces the call string to a phone number. The
 * response methods convert between an index into respvalues, a response value and a display label.
 * Instances are Serializable so they can be passed as Intent extras. Ordering uses the id, and
 * equality uses only the id.
 */
package com.alsaro.alertcastresponse;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SMSEvent implements Serializable, Comparable<SMSEvent> {
	private static final long serialVersionUID = 2L;
	public static int RESPONDING = 1;
	public static int NOTRESPONDING = 2;
	public static int ACKNOWLEDGE = 3;
	public static int NOTACKNOWEDGED = 4;
	public static int NOSTATUS = -1;
	/**
	 * respchoices and respvalues are parallel arrays: the label at index i belongs to the value at
	 * index i. NOTACKNOWEDGED appears in neither.
	 */
	public static String[] respchoices = {"Responding","Not Responding","Acknowledge","Cancel"};
	public static int[] respvalues = {RESPONDING,NOTRESPONDING,ACKNOWLEDGE,NOSTATUS};
	
	public long createdAt;
	public String id;
	public String phone;
	public String name;
	public String text;
	public String audio;
	public String pnn;
	public int response;
	public long respondedAt;
	public boolean isTest;
	public boolean hasAudio;
	public boolean hasText;
	public boolean isExpress;
	public boolean isClosed;
	public boolean badPNN;
	public Map<String,String>extra;

	/**
	 * Each flag position counts only when it is '1', and a missing position leaves its field
	 * false. E.g. flags "0110" sets hasAudio and hasText, while isTest and isExpress stay false.
	 */
	public SMSEvent(String eventid, String callstr, String company, String _pnn, String flags)
	{
		createdAt = (new Date()).getTime();
		id = eventid;
		phone = parsecallstr(callstr);
		name = company;
		pnn = _pnn;
		text = null;
		audio = null;
		response = 0;
		respondedAt = 0;
		isTest = false;
		hasAudio = false;
		hasText = false;
		isExpress = false;
		isClosed = false;
		badPNN = false;
		extra = new HashMap<String,String>();
		if (flags.length() > 0)
			isTest = (flags.charAt(0) == '1');
		if (flags.length() > 1)
			hasAudio = (flags.charAt(1) == '1');
		if (flags.length() > 2)
			hasText = (flags.charAt(2) == '1');
		if (flags.length() > 3)
			isExpress = (flags.charAt(3) == '1');
	}
	public String toString()
	{
	    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd");
	    String date = sdf.format(new Date(createdAt));
		return(date + " Event "+id+": "+name);
	}
	/**
	 * Drops a leading "call " and keeps digits and '+'. It stops at the first other character once
	 * 10 or more have been kept. E.g. "call 555-123-4567 x9": the dashes are skipped, and at the
	 * space after "4567" ten digits are kept, so the result is "5551234567".
	 */
	private String parsecallstr(String callstr)
	{
		String root = "call ";
		if (callstr.startsWith(root))
			callstr = callstr.substring(root.length());
		String ret = "";
		for (int idx=0;idx<callstr.length();idx++)
		{
			if ((callstr.charAt(idx) >= '0') && (callstr.charAt(idx) <= '9'))
				ret += callstr.charAt(idx);
			else if (callstr.charAt(idx) == '+')
				ret += callstr.charAt(idx);
			else if (ret.length() >= 10)
				return(ret);
		}
		return(ret);
	}
	public String getFormattedPhone()
	{
		String pnum = phone;
		// "5551234567" becomes "555-123-4567", and "15551234567" becomes "1-555-123-4567". Any
		// other length is returned unchanged.
		if ((pnum.length() == 10) && (pnum.charAt(0) != '+'))
			pnum = pnum.substring(0,3)+"-"+pnum.substring(3,6)+"-"+pnum.substring(6);
		else if ((pnum.length() == 11) && (pnum.charAt(0) == '1'))
		{
			pnum = pnum.substring(1);
			pnum = "1-"+pnum.substring(0, 3)+"-"+pnum.substring(3,6)+"-"+pnum.substring(6);
		}
		return(pnum);
	}
	public String getResponseText()
	{
		// A response of 0 matches no value in respvalues, so the result is null. For express
		// events, any non-zero response reads as "Acknowledge".
		if (!isExpress)
		{
			for (int idx=0;idx<respvalues.length;idx++)
				if (response == respvalues[idx])
					return(respchoices[idx]);
			return(null);
		}
		else
		{
			String ret = null;
			if (response != 0)
				ret = "Acknowledge";			
			return(ret);
		}
	}
	public boolean setResponse(int idx)
	{
		boolean changed = false;
		// Index 3 maps to NOSTATUS ("Cancel"), which never changes the response. The result is
		// true only when the stored value actually changes.
		if ((idx >= 0) && (idx < respvalues.length))
		{
			int value = respvalues[idx];
			if ((value != NOSTATUS) && (value != response))
			{
				response = value;
				changed = true;
			}
		}
		return(changed);
	}
	public String[] getResponseChoices()
	{
		return(respchoices);
	}
	public boolean setResponseValue(int value)
	{
		boolean setResponse = false;
		for (int idx=0;idx<respvalues.length;idx++)
			if (respvalues[idx] == value) {
				setResponse = setResponse(idx);
				break;
			}
		return(setResponse);
	}
	public String getResponseTextForValue(int value)
	{
		String text = null;
		for (int idx=0;idx<respvalues.length;idx++)
			if (respvalues[idx] == value) {
				text = respchoices[idx];
				break;
			}
		return(text);

	}
	public int compareTo(SMSEvent another) {
		int ret = id.compareTo(another.id);
		// The tie-break on creation time and then text applies only when both ids are equal and
		// empty.
		if ((ret == 0) && (id.length() <= 0))
		{
			if (createdAt < another.createdAt)
				ret = -1;
			else if (createdAt > another.createdAt)
				ret = 1;
			else
				ret = text.compareTo(another.text);
		}
		return(ret);
	}
	@Override
	public boolean equals(Object another) {
		if (another instanceof SMSEvent)
			return(id.equals(((SMSEvent)another).id));
		return false;
	}
	public Date getLastFetch()
	{
		String value = extra.get("FETCHDATE");
		long mstime = 0;
		// A missing or non-numeric FETCHDATE throws inside this try, is caught, and yields the
		// epoch, new Date(0).
		try {
			mstime = Long.parseLong(value);
		} catch (Exception e)
		{			
		}
		return(new Date(mstime));
	}
	public void setLastFetch()
	{
		extra.put("FETCHDATE", ""+(new Date()).getTime());
	}
    
}
