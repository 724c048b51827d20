// Stand-in for the Facebook SDK 3.x (com.facebook), which this build cannot have (served only as
// AARs): runs stand-in Requests off the main thread and hands each its Response afterwards.
package com.facebook;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RequestAsyncTask extends AsyncTask<Void, Void, List<Response>> {

	private final List<Request> mRequests;

	public RequestAsyncTask(Request... requests) {
		mRequests = new ArrayList<Request>(Arrays.asList(requests));
	}

	@Override
	protected List<Response> doInBackground(Void... params) {
		List<Response> responses = new ArrayList<Response>();
		for (Request request : mRequests) {
			responses.add(request.run());
		}
		return responses;
	}

	@Override
	protected void onPostExecute(List<Response> responses) {
		for (int i = 0; i < mRequests.size(); i++) {
			mRequests.get(i).complete(responses.get(i));
		}
	}
}
