/*
 * Shows the possible responses to one alert event as buttons and sends the chosen one to the
 * server. onCreate fills the labels from the SMSEvent, and updateFields hides the buttons that
 * have no text. onClick starts a NetworkTask with this dialog as its listener. The task then calls
 * onStarting, which opens the progress dialog, and onCancel or onFinished, which close it.
 * onFinished reads the server status, saves changes to the event through Config and closes the
 * dialog.
 */
package com.alsaro.alertcastresponse;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class PickResponseDialog extends AlertDialog implements View.OnClickListener, NetworkTaskListener {
	private final SMSEvent event;
	private View ackbutton;
	/**
	 * Slots 1 to 9 hold the response buttons; slot 0 stays null, so a button's array index is the
	 * response value it sends.
	 */
	private Button[] buttons = new Button[10];
	private int selection = 0;
	private NetworkProgressDialog progressdlg;
	
	public PickResponseDialog(Context context, SMSEvent _event)
	{
		super(context);
		event = _event;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pick_response);
        ackbutton = findViewById(R.id.response_ack);
        // The ack button is not in the buttons array, so clicking it matches no slot in onClick:
        // selection stays 0 and no request is sent.
        ackbutton.setOnClickListener(this);
        
        buttons[1] = (Button) findViewById(R.id.response_btn1);
        buttons[2] = (Button) findViewById(R.id.response_btn2);
        buttons[3] = (Button) findViewById(R.id.response_btn3);
        buttons[4] = (Button) findViewById(R.id.response_btn4);
        buttons[5] = (Button) findViewById(R.id.response_btn5);
        buttons[6] = (Button) findViewById(R.id.response_btn6);
        buttons[7] = (Button) findViewById(R.id.response_btn7);
        buttons[8] = (Button) findViewById(R.id.response_btn8);
        buttons[9] = (Button) findViewById(R.id.response_btn9);
        for (int idx=0;idx<buttons.length;idx++)
        {
        	if (buttons[idx] != null)
        	{
        		buttons[idx].setOnClickListener(this);
        		// Only values in SMSEvent.respvalues get a label, so slots 1 to 3 show
        		// "Responding", "Not Responding" and "Acknowledge". The other slots keep their
        		// layout text.
        		String text = event.getResponseTextForValue(idx);
        		if (text != null)
        					buttons[idx].setText(text);
        	}
        }
        updateFields();
	}
	/**
	 * Shows each button whose text is non-empty and hides the rest. The ack button is shown only
	 * when no response button has text.
	 */
	private void updateFields()
	{
		int buttoncount = 0;
		for (int idx=0;idx<buttons.length;idx++)
			if (buttons[idx] != null)
			{
				if (buttons[idx].getText().length() > 0)
				{
					buttoncount++;
					buttons[idx].setVisibility(View.VISIBLE);
				}
				else
					buttons[idx].setVisibility(View.GONE);
			}
			if (buttoncount > 0)
				ackbutton.setVisibility(View.GONE);
			else
				ackbutton.setVisibility(View.VISIBLE);
	}
	public int getSelection() {
		return selection;
	}
	public void setSelection(int selection) {
		this.selection = selection;
	}
	public void onClick(View v) {
		// Reset first so that a view not found in the array leaves the selection at 0.
		setSelection(0);
		for(int idx=0;idx<buttons.length;idx++)
		{
			if (buttons[idx] == v)
			{
				setSelection(idx);
				try {
					// The response is the clicked slot index, e.g. response_btn2 sends response=2.
					// The event id and pnn are URL-encoded.
					URL url = new URL("https://events.example/servlet/saveBBeventResponse?event="+encodeParam(event.id)+"&pnn="+encodeParam(event.pnn)+"&response="+idx);
	                NetworkTask task = new NetworkTask(this.getContext(),this);
	                task.execute(url);				
				} catch (MalformedURLException e) {
					Log.i("PickResponseDialog","onClick",e);
				}
				break;
			}
		}
	}
	/**
	 * A null value is encoded as the text "null" because of String.valueOf. Every Java platform
	 * supports UTF-8, so the catch turns a checked exception into an unchecked one.
	 */
	private static String encodeParam(String value)
	{
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	public void onStarting()
	{
		// progressdlg is assigned only here, so onCancel and onFinished depend on onStarting
		// having run first.
		progressdlg = new NetworkProgressDialog(getContext());
		progressdlg.show();
		progressdlg.updateMsg("please wait...");	
	}
	public void onUpdate() {
	}
	public void onCancel() {
		progressdlg.dismiss();
	}
	public void onFinished(Map<String, String> result) {
		progressdlg.dismiss();
		String status = result.get("status");
		// A missing status is treated as a connection failure; the dialog stays open so the user
		// can pick again.
		if (status == null)
			Toast.makeText(getContext(), "Unable to connect to Alertcast server", Toast.LENGTH_SHORT).show();
		else
		{
			// Known status codes are replaced by readable messages; any other status is shown as
			// received.
			String tmp = status;
			if (status.equals("responded"))
				tmp = "Status updated.";
			if (status.equals("closed"))
				tmp = "Event closed. Unable to update status.";
			if (status.equals("invalid pnn"))
				tmp = "The primary notification number is missing or invalid for this event.";
			if (status.equals("quota full"))
				tmp = "There are currently enough responders for this event. Do not respond until further notice.";
			if (status.equals("error"))
				tmp = "A problem occurred while processing your response status.";			
			Toast.makeText(getContext(), tmp, Toast.LENGTH_SHORT).show();	
			boolean saveevent = false;
			// The event is saved at most once, and only if the server newly reports it closed or
			// returns a non-zero response that differs from the stored one.
			if (status.equals("closed") && !event.isClosed)
			{
				event.isClosed = true;
				saveevent = true;
			}
			int response = Tools.parseInt(result.get("response"));
			if (response != 0)
				if (response != event.response)
				{
					event.response = response;
					saveevent = true;
				}
			if (saveevent)
			{
				Config config = new Config(getContext());
				config.updateEvent(event);
			}
			updateFields();
			// The dialog closes only after a status has been received.
			dismiss();
		}
	}			
}
