package com.alsaro.alertcastresponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ViewTestActivityTest extends AppTest {
	@Test
	public void showsSenderAndTextAndCloses() {
		SMSEvent event = new SMSEvent("42", "call 5551234567", "Acme", "5559876543", "1000");
		event.text = "Drill only";
		ViewTestActivity activity = Robolectric.buildActivity(ViewTestActivity.class,
				new Intent(context, ViewTestActivity.class).putExtra("smsevent", event)).setup().get();
		assertEquals("Acme", ((TextView)activity.findViewById(R.id.event_from)).getText().toString());
		assertEquals("Drill only", ((TextView)activity.findViewById(R.id.event_text)).getText().toString());
		activity.findViewById(R.id.close_btn).performClick();
		assertTrue(activity.isFinishing());
		assertEquals("true", shadowOf(activity).getResultIntent().getStringExtra("dismissed"));
	}
}
