// Stand-in for Google Play's in-app billing helper, whose billing service this build cannot have:
// it always answers unpaid (setup succeeds, nothing is owned, every purchase flow fails).
package com.gc.afirehouse.haru.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class IabHelper {

	private static final String TAG = "IabHelper";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;

	public static final int IABHELPER_ERROR_BASE = -1000;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;
	public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
	public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

	public static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog;
	private volatile boolean mDisposed;

	public IabHelper(Context context, String base64PublicKey) {
		// Nothing to bind to and no key to check: the stand-in never verifies or grants anything.
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("startSetup");
		post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
				}
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		logDebug("queryInventoryAsync");
		post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onQueryInventoryFinished(
							new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
				}
			}
		});
	}

	/** Never starts a purchase screen; the listener always gets a failure and no purchase. */
	public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("launchPurchaseFlow " + sku + " (" + itemType + "), not available here");
		post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED,
							"The Play Store purchase screen can't be opened here."), null);
				}
			}
		});
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		logDebug("dispose");
		mDisposed = true;
	}

	/** Delivers on the main looper after the call returns; a disposed helper delivers nothing. */
	private void post(final Runnable delivery) {
		if (mDisposed) {
			return;
		}
		mHandler.post(new Runnable() {
			public void run() {
				if (!mDisposed) {
					delivery.run();
				}
			}
		});
	}

	private void logDebug(String message) {
		if (mDebugLog) {
			Log.d(TAG, message);
		}
	}
}
