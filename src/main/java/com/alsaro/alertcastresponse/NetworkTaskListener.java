/*
 * Callbacks that NetworkTask calls on the main thread for start, progress, result and
 * cancellation.
 */
package com.alsaro.alertcastresponse;

import java.util.Map;

public interface NetworkTaskListener {
	void onStarting();
	void onUpdate();
	void onFinished(Map<String, String> ret);
	void onCancel();
}
