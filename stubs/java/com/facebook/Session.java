// Stand-in for the Facebook SDK 3.x (com.facebook), which this build cannot have (served only as
// AARs): a plain sign-in with no network; opening grants read permission, asking grants publish ones.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {

		private StatusCallback mCallback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {

		private final List<String> mPermissions = new ArrayList<String>();

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			if (permissions != null) {
				mPermissions.addAll(permissions);
			}
		}
	}

	private static final String READ_PERMISSION = "basic_info";

	private static Session sActiveSession;

	private SessionState mState = SessionState.CREATED;
	private final List<String> mPermissions = new ArrayList<String>();
	private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();

	Session() {
	}

	public static synchronized Session getActiveSession() {
		return sActiveSession;
	}

	/**
	 * Makes a new active session when there is none or the active one is closed, since a closed
	 * session cannot open again (used by UiLifecycleHelper.onCreate).
	 */
	static synchronized Session ensureActiveSession() {
		if (sActiveSession == null || sActiveSession.isClosed()) {
			sActiveSession = new Session();
		}
		return sActiveSession;
	}

	/**
	 * Replaces a missing or closed active session with a new one and opens it for read, adding the
	 * callback. An already open session just gets the callback, which is called with its state.
	 * The stand-in needs no login screen, so allowLoginUI changes nothing.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session;
		synchronized (Session.class) {
			if (sActiveSession == null || sActiveSession.isClosed()) {
				sActiveSession = new Session();
			}
			session = sActiveSession;
		}
		if (!session.isOpened()) {
			session.openForRead(new OpenRequest(activity).setCallback(callback));
		} else if (callback != null) {
			session.addCallback(callback);
			callback.call(session, session.getState(), null);
		}
		return session;
	}

	public boolean isOpened() {
		return mState.isOpened();
	}

	public boolean isClosed() {
		return mState.isClosed();
	}

	public SessionState getState() {
		return mState;
	}

	/** Returns a copy of the granted permissions; never null. */
	public List<String> getPermissions() {
		return new ArrayList<String>(mPermissions);
	}

	public void openForRead(OpenRequest openRequest) {
		mState = SessionState.OPENED;
		grant(READ_PERMISSION);
		if (openRequest != null) {
			addCallback(openRequest.mCallback);
		}
		callCallbacks();
	}

	public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
		if (newPermissionsRequest != null) {
			for (String permission : newPermissionsRequest.mPermissions) {
				grant(permission);
			}
		}
		mState = SessionState.OPENED_TOKEN_UPDATED;
		callCallbacks();
	}

	/** The stand-in never starts a login screen, so there is never a result of its own. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		mState = SessionState.CLOSED;
		mPermissions.clear();
		callCallbacks();
	}

	void addCallback(StatusCallback callback) {
		if (callback != null && !mCallbacks.contains(callback)) {
			mCallbacks.add(callback);
		}
	}

	void removeCallback(StatusCallback callback) {
		mCallbacks.remove(callback);
	}

	private void grant(String permission) {
		if (permission != null && !mPermissions.contains(permission)) {
			mPermissions.add(permission);
		}
	}

	/** Calls each callback once, synchronously, on a copy so a callback may add or remove others. */
	private void callCallbacks() {
		for (StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
			callback.call(this, mState, null);
		}
	}
}
