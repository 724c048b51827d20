// Stand-in for the Facebook SDK 3.x (com.facebook), which this build cannot have (served only as
// AARs): makes sure an active Session exists and ties the activity's status callback to it.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

	private final Session.StatusCallback mCallback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		mCallback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		Session.ensureActiveSession();
	}

	public void onResume() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.addCallback(mCallback);
		}
	}

	public void onPause() {
		removeCallback();
	}

	public void onDestroy() {
		removeCallback();
	}

	public void onSaveInstanceState(Bundle outState) {
		// The stand-in session keeps no token, so there is nothing to save.
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The stand-in never starts a login screen, so no result is its own.
	}

	private void removeCallback() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.removeCallback(mCallback);
		}
	}
}
