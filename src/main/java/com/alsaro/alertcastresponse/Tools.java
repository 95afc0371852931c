/*
 * Static helpers for lenient number parsing and for a toast kept up longer than Android's own
 * durations.
 */
package com.alsaro.alertcastresponse;

import android.os.CountDownTimer;
import android.widget.Toast;

public class Tools {
	/**
	 * Returns the number in value, or 0 for null or for text that is not a number.
	 */
	public static int parseInt(String value) {
		try {
			return(Integer.parseInt(value));
		} catch (NumberFormatException e) {
			return(0);
		}
	}
	
	/**
	 * Keeps the toast showing for ms milliseconds by showing it again each second, then cancels it.
	 */
	public static void longToast(final Toast toast, int ms) {
		// Ticks every 1000 ms, so ms=30000 shows the toast about thirty times before onFinish
		// cancels it.
		new CountDownTimer(ms, 1000) {
			public void onTick(long remaining) {
				toast.show();
			}
			public void onFinish() {
				toast.cancel();
			}
		}.start();
	}
}
