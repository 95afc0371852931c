/*
 * Opens AboutActivity under Robolectric, checks the version label, and checks that the close
 * button finishes the screen with RESULT_OK.
 */
package com.alsaro.alertcastresponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class AboutActivityTest extends AppTest {
	@Test
	public void showsTheVersionNameAndCloses() {
		AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
		assertEquals("Version 1.00", ((TextView)about.findViewById(R.id.version)).getText().toString());
		about.findViewById(R.id.close_btn).performClick();
		assertTrue(about.isFinishing());
		// Robolectric's shadow records the code passed to setResult before finish.
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(about).getResultCode());
	}
}
