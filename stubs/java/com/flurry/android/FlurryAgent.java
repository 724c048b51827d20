// Stand-in for the Flurry analytics SDK (com.flurry.android), which this build cannot have:
// the calls the app makes only write a debug log line; nothing is sent and nothing is kept.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	private static final String TAG = "FlurryStandIn";

	private FlurryAgent() {
	}

	public static void setContinueSessionMillis(long millis) {
		Log.d(TAG, "setContinueSessionMillis " + millis);
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "onStartSession " + (context == null ? "null" : context.getClass().getSimpleName()));
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "onEndSession " + (context == null ? "null" : context.getClass().getSimpleName()));
	}

	public static void onPageView() {
		Log.d(TAG, "onPageView");
	}

	public static void logEvent(String eventId) {
		Log.d(TAG, "logEvent " + eventId);
	}
}
