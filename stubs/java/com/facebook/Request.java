// Stand-in for the Facebook SDK 3.x (com.facebook), which this build cannot have (served only as
// AARs): a Graph request that goes nowhere; a photo POST on an open session succeeds and is logged.
package com.facebook;

import android.os.Bundle;
import android.util.Log;

public class Request {

	private static final String TAG = "FacebookStandIn";

	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session mSession;
	private final String mGraphPath;
	private final Bundle mParameters;
	private final HttpMethod mHttpMethod;
	private final Callback mCallback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		mSession = session;
		mGraphPath = graphPath;
		mParameters = parameters == null ? new Bundle() : new Bundle(parameters);
		mHttpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
		mCallback = callback;
	}

	/** Answers the request here, without any network. */
	Response run() {
		if (mSession == null || !mSession.isOpened()) {
			return fail("The session is not open.");
		}
		if (mHttpMethod != HttpMethod.POST) {
			return fail("Only photo posts are stood in for, not " + mHttpMethod + " " + mGraphPath + ".");
		}
		byte[] photo = mParameters.getByteArray("photo");
		if (photo == null || photo.length == 0) {
			return fail("The request carries no photo bytes.");
		}
		Log.i(TAG, "POST " + mGraphPath + " caption=\"" + mParameters.getString("name") + "\" photo="
				+ photo.length + " bytes");
		return new Response(null);
	}

	void complete(Response response) {
		if (mCallback != null) {
			mCallback.onCompleted(response);
		}
	}

	private Response fail(String message) {
		Log.w(TAG, mHttpMethod + " " + mGraphPath + " failed: " + message);
		return new Response(new FacebookRequestError(message));
	}
}
