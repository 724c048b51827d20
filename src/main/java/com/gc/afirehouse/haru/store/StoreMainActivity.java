/*
 * Runs the in-app store screen: a header with the current month's icon set and a list of sellable
 * packages, each marked free, owned or buyable. onCreate builds views and the list adapter, then
 * either starts billing setup, whose inventory query posts 6501 to the handler, or posts the
 * no-billing message so the list is built from the local purchase table alone. On 6501 the handler
 * reconciles that table with the inventory, rebuilds the items and refreshes the adapter. onResume
 * runs GetHaruInfoTask, whose result makes the handler compose the header thumbnail. A buy press
 * launches the purchase flow; its listener updates the table in PurchaseDBUpdateTask, and 6701
 * re-queries the inventory.
 */
package com.gc.afirehouse.haru.store;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.gc.afirehouse.haru.CommonVariables;
import com.gc.afirehouse.haru.ProgressDialog;
import com.gc.afirehouse.haru.R;
import com.gc.afirehouse.haru.billing.IabHelper;
import com.gc.afirehouse.haru.billing.IabHelper.QueryInventoryFinishedListener;
import com.gc.afirehouse.haru.billing.IabResult;
import com.gc.afirehouse.haru.billing.Inventory;
import com.gc.afirehouse.haru.billing.Purchase;
import com.gc.afirehouse.haru.database.HaruContentProvider;
import com.gc.afirehouse.haru.util.HaruUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the shared constants interface, which supplies the product, package and maker ID
 * arrays, handler message codes, dialog IDs and request/result codes used below; it is also the
 * click listener for the top-right icon and the basic package row.
 */
public class StoreMainActivity extends FragmentActivity implements
		CommonVariables, OnClickListener {

	private final String TAG = "StoreMainActivity";

	/**
	 * Always this activity; getCurrentHaruBitmap and the list adapter read resources through it.
	 */
	Context mContext;
	TextView mTVTitle;
	ImageView mIVMenuTopLeft, mIVMenuTopRight, mIVCurrentHaruThumb;
	TextView mTVCurrentHaruName, mTVCurrentMonth;
	LinearLayout mLLayoutHaruBasicPackage;
	private ListView mListViewStoreMain;

	private StoreMainListCustomAdapter mAdapterStoreMain;
	/**
	 * The adapter holds this same list object, so setStoreListItem clears and refills it in place
	 * and notifyDataSetChanged is enough to redraw the rows.
	 */
	private ArrayList<StoreMainListItem> mArrListStoreMainItem = new ArrayList<StoreMainListItem>();

	Bitmap mBmpCurrentHaruThumb;
	/**
	 * mCurrentHaruPath is written on GetHaruInfoTask's background thread and read by the handler
	 * and the preview intents; it stays null until the first task finishes.
	 */
	String mCurrentHaruPath, mCurrentMonth;

	/**
	 * Text for the DIALOG_STORE_ERROR dialog; alert sets it just before showDialog, and
	 * onPrepareDialog reads it.
	 */
	private String mAlertMsg = "";

	// Billing Related
	IabHelper mBillingHelper;
	private ProgressDialog mProgressDialog;
	/**
	 * Null until an inventory query succeeds; each successful query replaces it with the full list
	 * of purchases, which every later lookup scans by SKU.
	 */
	private List<Purchase> mListPurchaseItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_main);

		mContext = this;
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

		// Created before anything can show it, since billing setup and both AsyncTasks call show()
		// and the handler dismisses it after every message.
		mProgressDialog = new ProgressDialog(mContext);

		// Month key used by getHaruBasePathFromDB to find the month row, and shown as the header's
		// month text.
		mCurrentMonth = getIntent().getStringExtra("CurrentMonth");

		initViews();

		// The adapter must be attached before any handler message arrives, because every branch
		// that rebuilds items calls notifyDataSetChanged on it.
		mAdapterStoreMain = new StoreMainListCustomAdapter(this,
				mArrListStoreMainItem);
		mListViewStoreMain.setAdapter(mAdapterStoreMain);

		// Without a connection the billing helper is never created, so the list still has to be
		// filled; the posted message is handled on the main looper after onCreate returns and
		// builds items from local purchase states only.
		if (canUseDataNetwork()) {
			initiateBillingHelper();
		} else {
			alert(getResources().getString(
					R.string.store_internet_connection_warning));

			Message msg = new Message();
			msg.what = HANDLER_MSG_WHAT_STORE_NOQUERY_INVEN_FINISHED;
			handler.sendMessage(msg);
		}

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onPageView();
	}

	@Override
	protected void onStop() {

		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onResume() {

		// Retries billing setup when an earlier attempt was skipped for lack of network, which
		// leaves the helper null; a helper that already exists is kept.
		if (canUseDataNetwork()) {
			if (mBillingHelper == null) {
				initiateBillingHelper();
			}
		}

		// Runs on every resume, including the first, so the header is reloaded each time the
		// screen returns to the front.
		new GetHaruInfoTask().execute("");

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Only these three image views are unbound; each has its background callback cleared, and
		// none is a ViewGroup, so no children are removed.
		unbindDrawables(mIVMenuTopLeft);
		unbindDrawables(mIVMenuTopRight);
		unbindDrawables(mIVCurrentHaruThumb);

		mProgressDialog = null;

		super.onDestroy();

		Log.d(TAG, "Destroying helper.");
		// The helper is disposed after super.onDestroy and nulled, so the null checks in the
		// handler and in onResume see it as gone.
		if (mBillingHelper != null)
			mBillingHelper.dispose();
		mBillingHelper = null;
	}

	/**
	 * Clears the background drawable's callback and, for a ViewGroup, recurses into every child
	 * before removing them all; a plain view only loses the callback.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * Checks for null because onDestroy nulls the dialog, and for isShowing because the handler
	 * calls this after every message whether or not anything was shown.
	 */
	private void closeProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}

	@Override
	public void onBackPressed() {

		// The back key and the top-right icon both end here, returning ACTIVITY_RESULT_STORE_MAIN
		// as the result code to whoever started the store.
		setResult(ACTIVITY_RESULT_STORE_MAIN);
		finish();
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();

		switch (viewId) {
		// This id is the top-right icon registered in initViews; the basic package row opens a
		// preview for the fixed "haru"/"basic" package with no purchase extras.
		case R.id.imageView_floating_menu_1: {
			this.onBackPressed();
			break;
		}
		case R.id.llayout_store_haru_basic: {
			showIconPreview("haru", "basic");
			break;
		}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper gets the result first and returns true when it completes a purchase
		// flow, such as the one launched with request code 10001; when no helper exists the result
		// is not passed to it.
		super.onActivityResult(requestCode, resultCode, data);

		if (mBillingHelper != null) {
			if (!mBillingHelper.handleActivityResult(requestCode, resultCode,
					data)) {

				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d(TAG, "onActivityResult handled by IABUtil.");
			}
		}
	}

	/**
	 * Looks up the header and list views; the top-left icon is hidden, and only the top-right icon
	 * and the basic package row use this activity as click listener.
	 */
	private void initViews() {
		mTVTitle = (TextView) findViewById(R.id.textView_floating_title);
		mTVTitle.setText(R.string.store_haru_title);

		mIVMenuTopLeft = (ImageView) findViewById(R.id.imageView_floating_menu_0);
		mIVMenuTopLeft.setVisibility(View.GONE);
		mIVMenuTopRight = (ImageView) findViewById(R.id.imageView_floating_menu_1);
		mIVMenuTopRight.setOnClickListener(this);

		mIVCurrentHaruThumb = (ImageView) findViewById(R.id.imageView_store_current_haru);
		mTVCurrentHaruName = (TextView) findViewById(R.id.textView_store_current_haru);
		mTVCurrentMonth = (TextView) findViewById(R.id.textView_store_current_month);

		mLLayoutHaruBasicPackage = (LinearLayout) findViewById(R.id.llayout_store_haru_basic);
		mLLayoutHaruBasicPackage.setOnClickListener(this);

		mListViewStoreMain = (ListView) findViewById(R.id.listView_store_main);
		mListViewStoreMain.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The position indexes mArrListStoreMainItem here and
				// HARU_STORE_LIST_PACKAGE_PRODUCT_IDS inside showIconPreviewForCharged; both agree
				// because setStoreListItem builds item i from index i of the constant arrays.
				showIconPreviewForCharged(
						mArrListStoreMainItem.get(position).mHaruMakerID,
						mArrListStoreMainItem.get(position).mHaruPackageID,
						position);
			}
		});
	}

	/**
	 * Rebuilds one item per product ID, in array order. The package, maker and state arrays are
	 * indexed by the same i, so HARU_STORE_LIST_PACKAGE_IDS and HARU_STORE_LIST_MAKER_IDS must be
	 * at least as long as the product ID array.
	 */
	private void setStoreListItem() {
		mArrListStoreMainItem.clear();

		for (int i = 0; i < HARU_STORE_LIST_PACKAGE_PRODUCT_IDS.length; i++) {
			StoreMainListItem item = new StoreMainListItem();

			// Names are looked up by resource name with the index appended, e.g. i = 2 gives
			// "store_store_list_package_name_2"; getIdentifier returns 0 for a missing name, and
			// getString(0) throws, so every index needs both a package and a maker string.
			item.mHaruPackageName = getResources().getString(
					getResources().getIdentifier(
							"store_store_list_package_name_" + i, "string",
							getPackageName()));
			item.mHaruPackageID = HARU_STORE_LIST_PACKAGE_IDS[i];
			item.mHaruMakerName = getResources().getString(
					getResources().getIdentifier(
							"store_store_list_maker_name_" + i, "string",
							getPackageName()));
			item.mHaruMakerID = HARU_STORE_LIST_MAKER_IDS[i];
			item.mProductID = HARU_STORE_LIST_PACKAGE_PRODUCT_IDS[i];
			// One provider query per product; -1 comes back when the table has no row for that
			// product ID.
			item.mPurchaseState = getPurchaseStateFromDB(HARU_STORE_LIST_PACKAGE_PRODUCT_IDS[i]);

			mArrListStoreMainItem.add(item);
		}
	}

	/**
	 * Marks a product as owned only when the inventory holds a purchase with the same SKU whose
	 * state is 0, then sends every unmarked product to checkAndDeletePurchaseDB. A null or empty
	 * inventory marks nothing, so every product is reset. Example: three products and an inventory
	 * holding only product 1 in state 0 resets products 0 and 2.
	 */
	private void initPurchaseDB() {
		boolean[] purchase_flags = new boolean[HARU_STORE_LIST_PACKAGE_PRODUCT_IDS.length];
		int i;

		if (mListPurchaseItems == null || mListPurchaseItems.size() == 0) {
			for (i = 0; i < HARU_STORE_LIST_PACKAGE_PRODUCT_IDS.length; i++) {
				purchase_flags[i] = false;
			}
		} else {
			for (i = 0; i < HARU_STORE_LIST_PACKAGE_PRODUCT_IDS.length; i++) {
				purchase_flags[i] = false;
				for (int j = 0; j < mListPurchaseItems.size(); j++) {

					if (mListPurchaseItems.get(j).getSku()
							.equals(HARU_STORE_LIST_PACKAGE_PRODUCT_IDS[i])) {
						// The first purchase with a matching SKU decides; the break stops the scan
						// even when that purchase is not in state 0.
						if (mListPurchaseItems.get(j).getPurchaseState() == 0) {
							purchase_flags[i] = true;
						}
						break;
					}
				}
			}
		}

		for (i = 0; i < HARU_STORE_LIST_PACKAGE_PRODUCT_IDS.length; i++) {
			if (purchase_flags[i] == false) {
				checkAndDeletePurchaseDB(HARU_STORE_LIST_PACKAGE_PRODUCT_IDS[i]);
			}
		}
	}

	/**
	 * Reads the first row for the product and resets it only when its _id is above 1 and its
	 * order_id is non-empty: state -1, with order ID, token and time blanked. Rows with an empty
	 * order ID keep their values.
	 */
	private void checkAndDeletePurchaseDB(String productID) {
		int purchaseID = 1, updateRowNum = 0;
		String selection = "", orderID = "";
		selection += "product_id = '" + productID + "'";

		Uri pUri = Uri.parse(HaruContentProvider.CONTENT_URI_PURCHASE
				.toString());
		Cursor cursorPurchase = getApplicationContext().getContentResolver()
				.query(pUri, null, selection, null, null);

		// Only the first matching row is read; purchaseID and orderID keep their initial values 1
		// and "" when there is none.
		if (cursorPurchase != null && (cursorPurchase.getCount() > 0)) {
			if (cursorPurchase.moveToNext()) {
				purchaseID = cursorPurchase.getInt(cursorPurchase
						.getColumnIndex("_id"));
				orderID = cursorPurchase.getString(cursorPurchase
						.getColumnIndex("order_id"));
			}
		}

		if (cursorPurchase != null)
			cursorPurchase.close();

		ContentValues purchaseValues = new ContentValues();

		// Because purchaseID starts at 1, this test skips both a product with no row and the row
		// whose _id is 1.
		if ((purchaseID > 1) && !orderID.equals("")) {
			/*
			 * Stored purchase is not owned anymore, so clear its data
			 */
			purchaseValues.put("purchase_state", -1);
			purchaseValues.put("order_id", "");
			purchaseValues.put("purchase_token", "");
			purchaseValues.put("purchase_time", "");

			Uri uri = Uri.parse(HaruContentProvider.CONTENT_URI_PURCHASE
					.toString() + "/" + purchaseID);
			updateRowNum = getApplicationContext().getContentResolver().update(
					uri, purchaseValues, null, null);
		}

		// Logged only when the provider reports at least one changed row.
		if (updateRowNum > 0) {
			Log.e(TAG, "Restored product state.");
		}
	}

	/**
	 * Returns the purchase_state of the first row for the product, or -1 when the cursor is null
	 * or empty; the list adapter treats 0 as owned.
	 */
	private int getPurchaseStateFromDB(String productID) {
		int purchaseState = -1;
		String selection = "";
		selection += "product_id = '" + productID + "'";

		Uri pUri = Uri.parse(HaruContentProvider.CONTENT_URI_PURCHASE
				.toString());
		Cursor cursorPurchase = getApplicationContext().getContentResolver()
				.query(pUri, null, selection, null, null);

		if (cursorPurchase != null && (cursorPurchase.getCount() > 0)) {
			if (cursorPurchase.moveToNext()) {
				purchaseState = cursorPurchase.getInt(cursorPurchase
						.getColumnIndex("purchase_state"));
			}
		}

		if (cursorPurchase != null)
			cursorPurchase.close();

		return purchaseState;
	}

	/**
	 * Copies state, order ID, token and time from the Purchase into the first row with the same
	 * product ID. It returns the provider's changed-row count: 0 when no row matches or the match
	 * has _id 1, which PurchaseDBUpdateTask reports as failure. The time is stored as text, e.g.
	 * 1234 becomes "1234".
	 */
	private int updatePurchaseDB(Purchase p) {
		int purchaseID = 1, updateRowNum = 0;
		String selection = "";
		selection += "product_id = '" + p.getSku() + "'";

		Uri pUri = Uri.parse(HaruContentProvider.CONTENT_URI_PURCHASE
				.toString());
		Cursor cursorPurchase = getApplicationContext().getContentResolver()
				.query(pUri, null, selection, null, null);

		if (cursorPurchase != null && (cursorPurchase.getCount() > 0)) {
			if (cursorPurchase.moveToNext()) {
				purchaseID = cursorPurchase.getInt(cursorPurchase
						.getColumnIndex("_id"));
			}
		}

		if (cursorPurchase != null)
			cursorPurchase.close();

		ContentValues purchaseValues = new ContentValues();

		if (purchaseID > 1) {
			purchaseValues.put("purchase_state", p.getPurchaseState());
			purchaseValues.put("order_id", p.getOrderId());
			purchaseValues.put("purchase_token", p.getToken());
			purchaseValues.put("purchase_time", p.getPurchaseTime() + "");

			Uri uri = Uri.parse(HaruContentProvider.CONTENT_URI_PURCHASE
					.toString() + "/" + purchaseID);
			updateRowNum = getApplicationContext().getContentResolver().update(
					uri, purchaseValues, null, null);
		}

		return updateRowNum;
	}

	/**
	 * For every inventory purchase whose SKU is one of the store's product IDs, writes that
	 * purchase's state, order ID, token and time into the product's row; SKUs outside the array
	 * are skipped. It runs after initPurchaseDB in the handler, so unowned products are reset
	 * first and owned ones are then refreshed.
	 */
	private void updateAllPurchaseDB() {

		if (mListPurchaseItems == null || mListPurchaseItems.size() <= 0)
			return;
		else {
			for (int i = 0; i < mListPurchaseItems.size(); i++) {
				String productID = mListPurchaseItems.get(i).getSku();

				for (int j = 0; j < HARU_STORE_LIST_PACKAGE_PRODUCT_IDS.length; j++) {
					if (productID
							.equals(HARU_STORE_LIST_PACKAGE_PRODUCT_IDS[j])) {
						int purchaseID = 1;

						Uri pUri = Uri
								.parse(HaruContentProvider.CONTENT_URI_PURCHASE
										.toString());
						Cursor cursorPurchase = getApplicationContext()
								.getContentResolver().query(pUri, null,
										"product_id = '" + productID + "'",
										null, null);

						if (cursorPurchase != null
								&& (cursorPurchase.getCount() > 0)) {
							if (cursorPurchase.moveToNext()) {
								purchaseID = cursorPurchase
										.getInt(cursorPurchase
												.getColumnIndex("_id"));
							}
						}

						if (cursorPurchase != null)
							cursorPurchase.close();

						ContentValues purchaseValues = new ContentValues();

						if (purchaseID > 1) {
							purchaseValues.put("purchase_state",
									mListPurchaseItems.get(i)
											.getPurchaseState());
							purchaseValues.put("order_id", mListPurchaseItems
									.get(i).getOrderId());
							purchaseValues.put("purchase_token",
									mListPurchaseItems.get(i).getToken());
							purchaseValues.put("purchase_time",
									mListPurchaseItems.get(i).getPurchaseTime()
											+ "");

							Uri uri = Uri
									.parse(HaruContentProvider.CONTENT_URI_PURCHASE
											.toString() + "/" + purchaseID);
							getApplicationContext().getContentResolver()
									.update(uri, purchaseValues, null, null);
						}
					}
				}
			}
		}
	}

	/**
	 * Shows the progress dialog on the main thread, resolves mCurrentHaruPath on a background
	 * thread, and posts the success or fail code to the handler; an exception counts as failure.
	 */
	private class GetHaruInfoTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... args) {
			try {
				Log.d("GetHaruInfoTask", "doInBackground");

				/*
				 * Get current haru main
				 */
				mCurrentHaruPath = getHaruBasePathFromDB(mCurrentMonth);

				// A null or empty path is reported as failure, so getCurrentHaruBitmap never
				// builds resource names from it.
				if (mCurrentHaruPath == null || mCurrentHaruPath.equals("")) {
					return false;
				}
				return true;

			} catch (Exception e) {
				Log.e(TAG, "GetHaruInfoTask Error", e);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			Message msg = new Message();

			if (success) {
				msg.what = HANDLER_MSG_WHAT_STORE_GET_HARU_SUCCESS;
			} else {
				msg.what = HANDLER_MSG_WHAT_STORE_GET_HARU_FAIL;
			}
			handler.sendMessage(msg);
		}
	}

	/**
	 * Created at field initialisation on the main thread, so every message runs on the UI thread.
	 * Each code is tested on its own, and closeProgressDialog runs for all of them, including
	 * codes with no branch such as the fail code and 6702. For 6501 the order matters: rows are
	 * reset, then owned purchases are written, and only then does setStoreListItem read the
	 * states.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// purchase list query complete
			if (msg.what == 6501) {
				initPurchaseDB();
				updateAllPurchaseDB();
				setStoreListItem();
				mAdapterStoreMain.notifyDataSetChanged();
			}

			// store list setting without billing
			if (msg.what == HANDLER_MSG_WHAT_STORE_NOQUERY_INVEN_FINISHED) {
				setStoreListItem();
				mAdapterStoreMain.notifyDataSetChanged();
			}

			// current haru info loaded
			if (msg.what == HANDLER_MSG_WHAT_STORE_GET_HARU_SUCCESS) {
				mBmpCurrentHaruThumb = getCurrentHaruBitmap();
				setCurrentHaruInfo();
			}

			// purchase DB update complete
			if (msg.what == 6701 && mBillingHelper != null) {
				mBillingHelper.queryInventoryAsync(mGotInventoryListener);
			}

			closeProgressDialog();
		}
	};

	/**
	 * Resolves five drawables named from mCurrentHaruPath, e.g. "haru_basic_clover" gives
	 * "haru_basic_clover_thumb_0" to "_thumb_3" plus "haru_basic_clover_thumb_frame". The frame is
	 * drawn first and the four thumbs over it at the origin, in index order, so thumb 3 ends on
	 * top. Each drawable must be a BitmapDrawable because of the cast.
	 */
	private Bitmap getCurrentHaruBitmap() {
		Bitmap[] bitmaps = new Bitmap[5];
		int[] arrResources = new int[5];

		if (mContext != null) {
			arrResources[0] = getResources().getIdentifier(
					mCurrentHaruPath + "_thumb_0", "drawable", getPackageName());
			arrResources[1] = getResources().getIdentifier(
					mCurrentHaruPath + "_thumb_1", "drawable", getPackageName());
			arrResources[2] = getResources().getIdentifier(
					mCurrentHaruPath + "_thumb_2", "drawable", getPackageName());
			arrResources[3] = getResources().getIdentifier(
					mCurrentHaruPath + "_thumb_3", "drawable", getPackageName());
			arrResources[4] = getResources().getIdentifier(
					mCurrentHaruPath + "_thumb_frame", "drawable",
					getPackageName());
		}

		for (int i = 0; i < 5; i++) {
			bitmaps[i] = ((BitmapDrawable) mContext.getResources().getDrawable(
					arrResources[i])).getBitmap();
		}

		// The output takes its size and pixel config from the frame, so parts of thumbs larger
		// than the frame are cut off.
		Bitmap resultBmp = Bitmap.createBitmap(bitmaps[4].getWidth(),
				bitmaps[4].getHeight(), bitmaps[4].getConfig());
		Canvas canvas = new Canvas(resultBmp);
		canvas.drawBitmap(bitmaps[4], 0, 0, null);

		for (int j = 0; j < 4; j++) {
			canvas.drawBitmap(bitmaps[j], 0, 0, null);
		}

		return resultBmp;
	}

	/**
	 * Fades the old thumbnail out, hides it, then fades in; the new bitmap is set when the fade-in
	 * starts, so the swap happens while the view is invisible. The name and month texts change at
	 * once, without waiting for the animation.
	 */
	private void setCurrentHaruInfo() {
		Animation fadeOutAnimation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.fade_out_store);
		fadeOutAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mIVCurrentHaruThumb.setVisibility(View.INVISIBLE);

				Animation fadeInAnimation = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.fade_in_store);
				fadeInAnimation.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						mIVCurrentHaruThumb.setVisibility(View.VISIBLE);
						mIVCurrentHaruThumb.setImageBitmap(mBmpCurrentHaruThumb);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
					}
				});
				mIVCurrentHaruThumb.startAnimation(fadeInAnimation);
			}
		});
		mIVCurrentHaruThumb.startAnimation(fadeOutAnimation);

		// Resolves "<path>_dp_name" by resource name; setText with id 0 throws, so every icon path
		// needs that string.
		mTVCurrentHaruName.setText(getResources().getIdentifier(
				mCurrentHaruPath + "_dp_name", "string", getPackageName()));

		mTVCurrentMonth.setText(mCurrentMonth);
	}

	/**
	 * Used for the built-in basic package: the intent carries only the header path, month, maker
	 * and package. The result comes back through onActivityResult, where the billing helper sees
	 * it first.
	 */
	private void showIconPreview(String makerName, String packageName) {
		Intent intent = new Intent(this, StoreHaruIconPreviewActivity.class);
		intent.putExtra("CurrentHaruPath", mCurrentHaruPath);
		intent.putExtra("CurrentMonth", mCurrentMonth);
		intent.putExtra("SelectedMaker", makerName);
		intent.putExtra("SelectedPackage", packageName);

		startActivityForResult(intent, ACTIVITY_REQUEST_STORE_PREVIEW);

		FlurryAgent.logEvent("ShowIconPreview : " + packageName);
	}

	/**
	 * Adds the purchase details of the first inventory purchase whose SKU matches the product at
	 * listPosition, with the time as text. With no inventory or no match, the intent is the same
	 * as the free preview's.
	 */
	private void showIconPreviewForCharged(String makerName,
			String packageName, int listPosition) {
		Intent intent = new Intent(this, StoreHaruIconPreviewActivity.class);
		intent.putExtra("CurrentHaruPath", mCurrentHaruPath);
		intent.putExtra("CurrentMonth", mCurrentMonth);
		intent.putExtra("SelectedMaker", makerName);
		intent.putExtra("SelectedPackage", packageName);

		if (mListPurchaseItems != null && mListPurchaseItems.size() != 0) {
			for (int j = 0; j < mListPurchaseItems.size(); j++) {
				if (mListPurchaseItems.get(j).getSku()
						.equals(HARU_STORE_LIST_PACKAGE_PRODUCT_IDS[listPosition])) {
					intent.putExtra("ProductID", mListPurchaseItems.get(j)
							.getSku());
					intent.putExtra("OrderID", mListPurchaseItems.get(j)
							.getOrderId());
					intent.putExtra("PurchaseState", mListPurchaseItems.get(j)
							.getPurchaseState());
					intent.putExtra("PurchaseToken", mListPurchaseItems.get(j)
							.getToken());
					intent.putExtra("PurchaseTime",
							mListPurchaseItems.get(j).getPurchaseTime() + "");

					break;
				}
			}
		}

		startActivityForResult(intent, ACTIVITY_REQUEST_STORE_PREVIEW);

		FlurryAgent.logEvent("ShowIconPreview : " + packageName);
	}

	/**
	 * Resolves the header icon in three lookups. The month row gives haru_icon_id (1 when
	 * missing). The icon row gives "<maker>_<package>_<name>", e.g. "haru", "basic", "clover"
	 * gives "haru_basic_clover", plus its purchase_id. For a path that HaruUtils.isFreePackage
	 * rejects, the purchase row can send it back to the basic clover set.
	 */
	private String getHaruBasePathFromDB(String monthString) {
		int haruId = 1, purchaseId = 1;
		String selection = "date = '" + monthString + "'";
		String haruBasePath = "";

		Cursor cursorMonth = getApplicationContext().getContentResolver()
				.query(HaruContentProvider.CONTENT_URI_MONTH,
						new String[] { "haru_icon_id" }, selection, null, null);

		if (cursorMonth != null && (cursorMonth.getCount() > 0)) {
			if (cursorMonth.moveToNext()) {
				haruId = cursorMonth.getInt(0);
			}
		}

		if (cursorMonth != null)
			cursorMonth.close();

		Uri uri = Uri.parse(HaruContentProvider.CONTENT_URI_HARUICON.toString()
				+ "/" + haruId);
		Cursor cursorHaru = getApplicationContext().getContentResolver().query(
				uri,
				new String[] { "haru_icon_maker", "haru_icon_package",
						"haru_icon_name", "purchase_id" }, null, null, null);

		if (cursorHaru != null && (cursorHaru.getCount() > 0)) {
			if (cursorHaru.moveToNext()) {
				haruBasePath = cursorHaru.getString(0) + "_"
						+ cursorHaru.getString(1) + "_"
						+ cursorHaru.getString(2);
				purchaseId = cursorHaru.getInt(3);
			}
		} else {
			// improper data. . .
			haruBasePath = "haru_basic_clover";
		}

		if (cursorHaru != null)
			cursorHaru.close();

		if (!HaruUtils.isFreePackage(haruBasePath)) {
			/*
			 * This would mean haru is paid one. Now check purchase data
			 * 
			 * If purchase data for the haru is improper, just set it to
			 * haru_basic_clover
			 */
			Uri pUri = Uri.parse(HaruContentProvider.CONTENT_URI_PURCHASE
					.toString() + "/" + purchaseId);
			Cursor cursorPurchase = getApplicationContext()
					.getContentResolver().query(pUri,
							new String[] { "is_free", "order_id", "purchase_state" },
							null, null, null);

			if (cursorPurchase != null && (cursorPurchase.getCount() > 0)) {
				if (cursorPurchase.moveToNext()) {
					int isFree = cursorPurchase.getInt(0);
					String orderID = cursorPurchase.getString(1);
					int purchaseState = cursorPurchase.getInt(2);

					// All three conditions must hold to fall back; a row with an order ID, or with
					// state 0, keeps the paid path.
					if (isFree == -1 && orderID.equals("")
							&& purchaseState != 0)
						haruBasePath = "haru_basic_clover";
				}
			}

			if (cursorPurchase != null)
				cursorPurchase.close();
		}

		return haruBasePath;
	}

	/**
	 * Both dialog IDs share one layout. With the managed-dialog API each ID is created once and
	 * reused, while onPrepareDialog fills its text before every showing. Any other ID returns
	 * null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {
		case DIALOG_STORE_NOTICE:
		case DIALOG_STORE_ERROR: {
			dialog = new Dialog(this, R.style.Theme_SharePreviewDialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View dialogView = LayoutInflater.from(this).inflate(
					R.layout.layout_alert_dialog, null);
			dialog.setContentView(dialogView);
			break;
		}
		}
		return dialog;
	}

	/**
	 * Sets the message for the dialog being shown: fixed text for DIALOG_STORE_NOTICE, mAlertMsg
	 * for DIALOG_STORE_ERROR. In both the cancel button is hidden and OK only dismisses.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog messageDialog) {

		TextView title = (TextView) messageDialog
				.findViewById(R.id.textView_dialog_msg);
		Button cancelBtn = (Button) messageDialog
				.findViewById(R.id.btn_dialog_cancel);
		Button okBtn = (Button) messageDialog.findViewById(R.id.btn_dialog_ok);

		switch (id) {
		case DIALOG_STORE_NOTICE: {
			title.setText(getResources().getString(
					R.string.store_under_construction_msg));
			cancelBtn.setVisibility(View.GONE);

			break;
		}
		case DIALOG_STORE_ERROR: {
			title.setText(mAlertMsg);
			cancelBtn.setVisibility(View.GONE);

			break;
		}
		}

		title.setTextColor(Color.parseColor("#FF626B4C"));
		okBtn.setText(getResources().getString(R.string.dialog_msg_confirm));

		okBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				messageDialog.dismiss();

			}
		});
	}

	// Billing
	private class StoreMainListCustomAdapter extends BaseAdapter {
		private Context mMainContext;
		private LayoutInflater mInflater;
		/**
		 * The activity's own item list, held by reference rather than copied, so refills done by
		 * setStoreListItem are visible here.
		 */
		private ArrayList<StoreMainListItem> mItemList;

		public StoreMainListCustomAdapter(Context c,
				ArrayList<StoreMainListItem> list) {
			mMainContext = c;
			mInflater = (LayoutInflater) mMainContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			mItemList = list;
		}

		public int getCount() {
			return mItemList.size();
		}

		public Object getItem(int position) {
			return mItemList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given and rebinds every field. A package that
		 * HaruUtils.isFreePackage accepts shows the free label; state 0 shows the available label;
		 * any other state shows the buy button.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			if (convertView == null) {
				rowView = mInflater.inflate(
						R.layout.listview_row_store_main, parent, false);
			}

			TextView haruPackage = (TextView) rowView
					.findViewById(R.id.textView_store_list_package);
			TextView haruAuthor = (TextView) rowView
					.findViewById(R.id.textView_store_list_maker);
			TextView available = (TextView) rowView
					.findViewById(R.id.textView_store_available);
			Button buyBtn = (Button) rowView.findViewById(R.id.btn_store_buy);

			boolean isFreePackage = false;

			haruPackage.setText(mItemList.get(position).mHaruPackageName);
			haruAuthor.setText(mContext.getResources().getString(
					R.string.store_haru_maker)
					+ " " + mItemList.get(position).mHaruMakerName);

			// A focusable button inside a ListView row would stop onItemClick from firing, so it
			// is made non-focusable to keep row taps opening the preview.
			buyBtn.setFocusable(false);

			// The free check uses "<makerID>_<packageID>", the same prefix getHaruBasePathFromDB
			// builds before the icon name.
			isFreePackage = HaruUtils.isFreePackage(mItemList.get(position).mHaruMakerID + "_" + mItemList.get(position).mHaruPackageID);

			if (isFreePackage) {
				available.setVisibility(View.VISIBLE);
				buyBtn.setVisibility(View.GONE);

				available.setText(mMainContext.getResources().getString(
						R.string.store_txtview_free));
			} else if (mItemList.get(position).mPurchaseState == 0) {
				available.setVisibility(View.VISIBLE);
				buyBtn.setVisibility(View.GONE);
			} else {
				available.setVisibility(View.GONE);
				buyBtn.setVisibility(View.VISIBLE);
			}

			// A new listener is attached on every bind, so a recycled row always buys the product
			// at its current position.
			buyBtn.setOnClickListener(new PurchaseBtnClickListener(
					mItemList.get(position).mProductID));

			return rowView;
		}
	}

	/**
	 * Buys the product it was built with. When the helper is still null, a press only starts
	 * setup, and the user has to press again once setup is done; without a network only a toast
	 * appears.
	 */
	private class PurchaseBtnClickListener implements OnClickListener {
		String productID = "";

		public PurchaseBtnClickListener(String pID) {
			productID = pID;
		}

		@Override
		public void onClick(View v) {
			FlurryAgent.logEvent("Try to Buy");

			if (canUseDataNetwork()) {
				if (mBillingHelper == null) {
					initiateBillingHelper();
				} else {
					purchaseItem(productID);
				}
			} else {
				showToast(getResources().getString(
						R.string.store_internet_connection_warning));
			}
		}
	}

	/**
	 * Row data for the store list; mPurchaseState holds the local table's value, -1 when no row
	 * exists and 0 when the adapter shows the package as owned.
	 */
	public class StoreMainListItem {
		public String mHaruPackageName;
		public String mHaruPackageID;
		public String mHaruMakerName;
		public String mHaruMakerID;

		public String mProductID;
		public int mPurchaseState;
	}

	/*
	 * Start of billing related
	 */
	private void purchaseItem(String pID) {
		// The payload is empty, matching verifyDeveloperPayload, which accepts any purchase.
		// Request code 10001 is what handleActivityResult answers to in onActivityResult.
		String payload = "";

		mBillingHelper.launchPurchaseFlow(this, pID, IabHelper.ITEM_TYPE_INAPP,
				10001, mPurchaseFinishedListener, payload);
	}

	/**
	 * Shows the progress dialog and starts asynchronous setup. On success the inventory query
	 * runs, and its 6501 message makes the handler close the dialog; on failure complain shows an
	 * error dialog.
	 */
	private void initiateBillingHelper() {
		mProgressDialog.show();

		mBillingHelper = new IabHelper(
				this,
				"YOUR_BASE64_ENCODED_PUBLIC_KEY");

		// enable debug logging (for a production application, you should set
		// this to false).
		mBillingHelper.enableDebugLogging(false);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.

		mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: ", result);
					return;
				} else {

					mBillingHelper.queryInventoryAsync(mGotInventoryListener);
				}
			}
		});
	}

	// Listener that's called when we finish querying the items and subscriptions
	// we own
	QueryInventoryFinishedListener mGotInventoryListener = new QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {

			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: ", result);
				return;
			} else {
				// An empty inventory is only logged; 6501 is still posted, so initPurchaseDB
				// resets every product's row. A failed query posts nothing.
				mListPurchaseItems = inventory.getAllPurchases();

				if (mListPurchaseItems == null
						|| mListPurchaseItems.size() == 0) {
					Log.e(TAG,
							"There is no inventory.");

				}

				Message msg = new Message();
				msg.what = 6501;
				handler.sendMessage(msg);

			}
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		// A failure or rejected payload stops with an error dialog. Otherwise the local row is
		// updated in the background, and the thanks dialog appears at once, without waiting for
		// that update.
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			if (result.isFailure()) {
				complain("Error purchasing: ", result);

				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.",
						result);

				return;
			}

			new PurchaseDBUpdateTask().execute(purchase);

			alert(getResources().getString(R.string.store_billing_msg_thanks));
		}
	};

	/**
	 * Writes the purchase with updatePurchaseDB off the main thread. A changed row posts 6701,
	 * which re-queries the inventory; no changed row or an exception posts 6702, which the handler
	 * answers only by closing the progress dialog.
	 */
	private class PurchaseDBUpdateTask extends
			AsyncTask<Purchase, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Purchase... args) {
			try {
				Log.d("PurchaseDBUpdateTask", "doInBackground");
				int rowNum = updatePurchaseDB(args[0]);

				if (rowNum <= 0) {
					return false;
				} else {
					return true;
				}
			} catch (Exception e) {
				Log.e(TAG, "GetHaruInfoTask Error", e);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			Message msg = new Message();

			if (success) {
				msg.what = 6701;
			} else {
				msg.what = 6702;
			}
			handler.sendMessage(msg);
		}
	}

	boolean verifyDeveloperPayload(Purchase p) {
		// Purchases are launched with an empty payload, so nothing is checked
		return true;
	}

	/**
	 * Maps IabHelper's own response codes to localised messages. Any other code, including the
	 * store's plain responses, shows the caller's message joined to the result text with a comma.
	 * Example: a user cancel shows store_billing_msg_user_canceled. Every case is also logged.
	 */
	void complain(String message, IabResult result) {
		String userMsg = "";

		switch (result.getResponse()) {
		case IabHelper.IABHELPER_USER_CANCELLED:
			userMsg = getResources().getString(
					R.string.store_billing_msg_user_canceled);
			break;
		case IabHelper.IABHELPER_BAD_RESPONSE:
			userMsg = getResources().getString(
					R.string.store_billing_msg_bad_response);
			break;
		case IabHelper.IABHELPER_ERROR_BASE:
			userMsg = getResources()
					.getString(R.string.store_billing_msg_error_base);
			break;
		case IabHelper.IABHELPER_INVALID_CONSUMPTION:
			userMsg = getResources().getString(
					R.string.store_billing_msg_invalid_consumption);
			break;
		case IabHelper.IABHELPER_MISSING_TOKEN:
			userMsg = getResources().getString(
					R.string.store_billing_msg_missing_token);
			break;
		case IabHelper.IABHELPER_REMOTE_EXCEPTION:
			userMsg = getResources().getString(
					R.string.store_billing_msg_remote_exception);
			break;
		case IabHelper.IABHELPER_SEND_INTENT_FAILED:
			userMsg = getResources().getString(
					R.string.store_billing_msg_send_intent_failed);
			break;
		case IabHelper.IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE:
			userMsg = getResources().getString(
					R.string.store_billing_msg_subscriptions_not_available);
			break;
		case IabHelper.IABHELPER_UNKNOWN_ERROR:
			userMsg = getResources().getString(
					R.string.store_billing_msg_unknown_error);
			break;
		case IabHelper.IABHELPER_UNKNOWN_PURCHASE_RESPONSE:
			userMsg = getResources().getString(
					R.string.store_billing_msg_unknown_purchase_response);
			break;
		case IabHelper.IABHELPER_VERIFICATION_FAILED:
			userMsg = getResources().getString(
					R.string.store_billing_msg_verification_failed);
			break;
		default:
			break;
		}

		Log.e(TAG, "Billing Error: " + message + "," + result);

		if (userMsg.equals(""))
			alert((message + "," + result));
		else
			alert(userMsg);
	}

	/**
	 * Stores the text before showDialog, because the reused dialog reads mAlertMsg in
	 * onPrepareDialog each time it is shown.
	 */
	void alert(String message) {
		mAlertMsg = message;
		showDialog(DIALOG_STORE_ERROR);
	}

	/**
	 * True only when a Wi-Fi or mobile network is connected; other network types are not checked,
	 * so a device using only those counts as offline.
	 */
	private boolean canUseDataNetwork() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni;

		ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isWifiConn = ni != null && ni.isConnected();
		// devices without a mobile radio return no network info here
		NetworkInfo mobileInfo = cm.getNetworkInfo(
				ConnectivityManager.TYPE_MOBILE);
		boolean isMobileConn = mobileInfo != null && mobileInfo.isConnected();

		if (isWifiConn || isMobileConn) {
			return true;
		} else {
			return false;
		}
	}

	private void showToast(String content) {
		// Long toast centred on screen, built with the application context.
		Toast toast = Toast.makeText(getApplicationContext(), content,
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
