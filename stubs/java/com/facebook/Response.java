// Stand-in for the Facebook SDK 3.x (com.facebook), which this build cannot have (served only as
// AARs): the answer to a stand-in Request; getError() is null on success.
package com.facebook;

public class Response {

	private final FacebookRequestError mError;

	Response(FacebookRequestError error) {
		mError = error;
	}

	public FacebookRequestError getError() {
		return mError;
	}
}
