// Stand-in for the Facebook SDK 3.x (com.facebook), which this build cannot have (served only as
// AARs): the error a stand-in Request answers when it cannot complete.
package com.facebook;

public class FacebookRequestError {

	private final String mErrorMessage;

	FacebookRequestError(String errorMessage) {
		mErrorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	@Override
	public String toString() {
		return "FacebookRequestError: " + mErrorMessage;
	}
}
