/*
 * Scans incoming SMS messages for the "/AS:AC/" marker and turns each matching message into a
 * stored SMSEvent. Each match is added through Config, the broadcast is aborted, and a
 * notification is posted that opens the test or event view. Non-test events also start a
 * DownloadEvent for their id. convertToEvent splits the text after the marker on '/' into the
 * fields the SMSEvent constructor takes.
 */
package com.alsaro.alertcastresponse;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class SmsReceiver extends BroadcastReceiver {
  final String matchSMS = "/AS:AC/";
  
  @Override
  public void onReceive(Context context, Intent intent) {
    //---get the SMS message passed in---
    Bundle bundle = intent.getExtras();
    if (bundle != null)
    {
        //---retrieve the SMS message received---
        Object[] pdus = (Object[]) bundle.get("pdus");
        if (pdus != null)
        {
            // Each PDU is read as a separate message, so several alerts in one broadcast each
            // produce an event and a notification.
            for (int i=0; i<pdus.length; i++){
                SmsMessage msg = SmsMessage.createFromPdu((byte[])pdus[i]);
                String text = msg.getMessageBody();
    	    	int idx = text.indexOf(matchSMS);
    	    	// A part that is not an alert is skipped without abortBroadcast, so other receivers
    	    	// still get messages that hold no alert; later parts are still read.
    	    	if (idx < 0)
    	    		continue;
            	SMSEvent event = convertToEvent(text);
            	if (event == null)
            		continue;
    	    	Config config = new Config(context);
    	    	config.addEvent(event);
    	    	// abortBroadcast on an ordered SMS broadcast stops lower-priority receivers,
    	    	// including other apps, from receiving the alert message.
    	    	abortBroadcast();
    	    	Intent viewintent;
    	    	if (event.isTest)
    	    	{
    	    		viewintent = new Intent(context, ViewTestActivity.class);
    	    		viewintent.putExtra("smsevent", event);
    	    		viewintent.putExtra("newalert", "true");
    	    		viewintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	    	}
    	    	else
    	    	{
    	    		viewintent = new Intent(context, ViewEventActivity.class);
    	    		viewintent.putExtra("smsevent", event);
    	    		viewintent.putExtra("newalert", "true");
    	    		viewintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	    		new DownloadEvent(context,event.id);
    	    	}
    	    	
    	        NotificationManager nm=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    	    	// FLAG_CANCEL_CURRENT with the fixed request code 0 replaces the extras of any
    	    	// earlier pending intent, so the notification opens the newest event.
    	    	PendingIntent contentIntent = PendingIntent.getActivity(context, 0, viewintent, PendingIntent.FLAG_CANCEL_CURRENT);
    	    	String tickerText = context.getString(R.string.sms_event_alert);
    	        Notification notif = new Notification.Builder(context)
    	        	.setSmallIcon(R.drawable.alert_icon).setTicker(tickerText).setWhen(System.currentTimeMillis())
    	        	.setContentTitle("Alertcast Event "+event.id).setContentText("Immediate response required.")
    	        	.setContentIntent(contentIntent).setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true)
    	        	.build();
    	        // The notification id is fixed, so a new alert replaces the previous notification
    	        // instead of adding another one.
    	        nm.notify(R.string.sms_event_alert, notif);
            }
    	  
        }
    }
  }
  
  // Parses "/AS:AC/company/eventid/call/pnn/flags/other" into an event
  private SMSEvent convertToEvent(String text)
  {
  	String company = null;
  	String eventid = null;
  	String call = null;
  	String pnn = null;
  	String flags = null;
  	SMSEvent newevent = null;
  	int idx = text.indexOf(matchSMS);
  	if (idx >= 0)
  	{
  		// Each step peels one '/'-terminated field off tmp. If a slash is missing, that field and
  		// every later one stay null, so a non-null flags value means all earlier fields were
  		// found.
  		String tmp = text.substring(idx+matchSMS.length());
  		idx = tmp.indexOf('/');
  		if (idx >= 0)
  		{
  			company = tmp.substring(0, idx).trim();
  			tmp = tmp.substring(idx+1);
  		}
  		idx = tmp.indexOf('/');
  		if (idx >= 0)
  		{
  			eventid = tmp.substring(0, idx).trim();
  			tmp = tmp.substring(idx+1);
  		}
  		idx = tmp.indexOf('/');
  		if (idx >= 0)
  		{
  			call = tmp.substring(0, idx).trim();
  			tmp = tmp.substring(idx+1);
  		}
  		idx = tmp.indexOf('/');
  		if (idx >= 0)
  		{
  			pnn = tmp.substring(0, idx).trim();
  			tmp = tmp.substring(idx+1);
  		}
  		idx = tmp.indexOf('/');
  		if (idx >= 0)
  		{
  			flags = tmp.substring(0, idx).trim();
  			tmp = tmp.substring(idx+1);
  		}
  		// The text after the fifth slash, including any further slashes, becomes the event text
  		// only for test events. E.g. "/AS:AC/Co/12/call 5551234567/5559876543/1000/drill" gives
  		// flags "1000", so isTest is true and the text is "drill".
  		String other = tmp.trim();
  		if (flags != null)
  		{
  			newevent = new SMSEvent(eventid,call,company,pnn,flags);
  			if (newevent.isTest)
  				newevent.text = other;
  		}
  	}
  	return(newevent);
  }

}
