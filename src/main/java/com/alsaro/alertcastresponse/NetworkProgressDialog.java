/*
 * Dialog with a fixed title and a status line whose text callers replace while network work runs.
 */
package com.alsaro.alertcastresponse;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

public class NetworkProgressDialog extends Dialog {
	private TextView statusmsg;
	
	public NetworkProgressDialog(Context context) {
		super(context);
	}

	@Override
    public void onCreate(Bundle saved) {
		super.onCreate(saved);
		setContentView(R.layout.network_progress);
		setTitle("Accessing Network");
		
		statusmsg = (TextView)findViewById(R.id.network_status);
	}
	
	/**
	 * statusmsg is set in onCreate, so call this only after the dialog has been shown.
	 */
	public void updateMsg(String text) {
		statusmsg.setText(text);
	}
}
