/*
 * Has no assertions: it is a way to see the app after a chosen set of alert texts. Every text is
 * stored and its download finished before the next is handed over, so later texts find earlier
 * events already in Config. The printed lines are built only from the adapter and its row views,
 * the same data the list renders.
 */
package com.alsaro.alertcastresponse;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): hands each alert SMS text in the "sms" property ('|' between texts) to
 * the manifest's SMS receiver and lets its downloads reach the alert server's stand-in, then starts
 * the activity that the manifest names as launcher, prints what its list shows and saves the screen
 * as target/start.png. Surefire runs it only when asked for by name.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {
	@Test
	public void start() throws Exception {
		// An unset property gives one empty string, which the blank check skips, so no SMS is
		// sent.
		for (String text : System.getProperty("sms", "").split("\\|")) {
			if (!text.isBlank()) {
				receiveSms(text);
				runTasks();
			}
		}
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Built from the launch intent rather than a fixed class, so it follows whatever the
		// manifest marks as launcher.
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		StringBuilder shown = new StringBuilder("== " + activity.getTitle() + " ==\n");
		ListView list = (ListView)activity.findViewById(R.id.alertcastEventList);
		if (list.getAdapter().getCount() == 0)
			shown.append(((TextView)activity.findViewById(R.id.alertcastEventEmpty)).getText()).append('\n');
		for (int idx=0; idx<list.getAdapter().getCount(); idx++) {
			View row = list.getAdapter().getView(idx, null, list);
			shown.append(((TextView)row.findViewById(R.id.event_label)).getText());
			if (row.findViewById(R.id.need_response).getVisibility() == View.VISIBLE)
				shown.append("  [needs a response]");
			SMSEvent event = (SMSEvent)list.getAdapter().getItem(idx);
			// File.length gives 0 when the voice file is absent, so an audio name with no download
			// prints 0 bytes.
			shown.append("\n    ").append(event.text == null ? "(no text)" : event.text)
				.append(event.audio == null ? "" : "  [voice " + context.getFileStreamPath(event.audio).length() + " bytes]").append('\n');
		}
		View screen = activity.getWindow().getDecorView();
		// The decor view has its size from setup's layout pass, and NATIVE graphics mode lets draw
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// A relative path, resolved against the working directory, which must already hold a
		// target directory.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(shown + "Screen saved as target/start.png");
	}
}
