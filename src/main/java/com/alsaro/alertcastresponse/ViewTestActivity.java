/*
 * Shows the sender and text of a test alert passed as the "smsevent" extra, and when close is
 * tapped returns RESULT_OK with "dismissed" set to "true", matching ViewEventActivity's result.
 */
package com.alsaro.alertcastresponse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ViewTestActivity extends Activity implements View.OnClickListener
{
	TextView fromname;
	TextView eventmsg;
	Button closebtn;
	
	SMSEvent event;
	boolean newalert;
	
	@Override 
    public void onCreate(Bundle saved)
    {
        super.onCreate(saved);
        this.setContentView(R.layout.view_test);
        
        Bundle extras = this.getIntent().getExtras();
        
        event = (SMSEvent) extras.get("smsevent");
        // Records only whether the "newalert" key is present, not its value.
        newalert = extras.containsKey("newalert");
        
        fromname = (TextView) this.findViewById(R.id.event_from);
        eventmsg = (TextView) this.findViewById(R.id.event_text);
        closebtn = (Button) this.findViewById(R.id.close_btn);
        
        fromname.setText(event.name);
        eventmsg.setText(event.text);
        
        closebtn.setOnClickListener(this);
    }

	public void onClick(View clicked)
	{
		if (clicked == closebtn)
		{
			
			Intent intent = new Intent();
			intent.putExtra("dismissed", "true");
			this.setResult(Activity.RESULT_OK, intent);
			
			this.finish();
		}
	}
}
