// Stand-in for Google Play's in-app billing helper, whose billing service this build cannot have:
// the shape of a purchase as the store reads it; nothing in the stand-in ever creates one.
package com.gc.afirehouse.haru.billing;

public class Purchase {

	private String mSku = "";
	private int mPurchaseState = -1;
	private String mOrderId = "";
	private String mToken = "";
	private long mPurchaseTime;

	private Purchase() {
	}

	public String getSku() {
		return mSku;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getToken() {
		return mToken;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}
}
