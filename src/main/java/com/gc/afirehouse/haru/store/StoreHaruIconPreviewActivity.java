/*
 * Shows a swipeable preview of one maker and package's haru icons and lets the user set the
 * visible icon as the current month's icon. onCreate reads the maker and package IDs, the current
 * icon path, the month and the purchase fields from the Intent, then builds the pager. Each page
 * change refreshes the name text and the check mark by comparing the page's path with
 * mCurrentHaruPath. Tapping the select button runs UpdateMonthHaruInfoTask, which checks the
 * purchase and writes the month row through the content provider off the UI thread. It then posts
 * a result code to the handler, which shows a toast or records the new current path.
 */
package com.gc.afirehouse.haru.store;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.gc.afirehouse.haru.CommonVariables;
import com.gc.afirehouse.haru.R;
import com.gc.afirehouse.haru.database.HaruContentProvider;

public class StoreHaruIconPreviewActivity extends FragmentActivity implements
		CommonVariables, OnClickListener {
	private final String TAG = "StoreHaruIconPreviewActivity";
	/** splitted HARU Maker ID, Package ID, current month */
	private String mHaruMakerID, mHaruPackageID, mCurrentMonth;
	/** currentHaruPath */
	private String mCurrentHaruPath;
	/** purchase info of this Activity */
	private String mProductID, mOrderID, mPurchaseToken, mPurchaseTime;
	private int mPurchaseState;
	private TextView mTVHaruName;
	private ViewPager mIconPreviewViewPager;
	private ImageView mIVHaruSelect;
	private StoreHaruIconPreviewViewPagerAdapter mIconPreviewViewPagerAdapter;
	private LinearLayout mLLayoutMainFull;
	/**
	 * Set when a drag begins so that the fade-in on SETTLING or IDLE runs only after a fade-out
	 * has started, and only once per drag.
	 */
	private boolean mIsDragging;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_store_icon_preview);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		Intent intent = getIntent();
		// Get proper information
		mHaruMakerID = intent.getStringExtra("SelectedMaker");
		mHaruPackageID = intent.getStringExtra("SelectedPackage");
		mCurrentHaruPath = intent.getStringExtra("CurrentHaruPath");
		mCurrentMonth = intent.getStringExtra("CurrentMonth");
		// Missing purchase extras become "" rather than null, so the equals calls in
		// isPurchasedHaru can be made on these fields without a NullPointerException.
		mProductID = (intent.getStringExtra("ProductID") == null) ? ""
				: intent.getStringExtra("ProductID");
		mOrderID = (intent.getStringExtra("OrderID") == null) ? "" : intent
				.getStringExtra("OrderID");
		// -1 is the value kept when the Intent carries no PurchaseState extra.
		mPurchaseState = intent.getIntExtra("PurchaseState", -1);
		mPurchaseToken = (intent.getStringExtra("PurchaseToken") == null) ? ""
				: intent.getStringExtra("PurchaseToken");
		mPurchaseTime = (intent.getStringExtra("PurchaseTime") == null) ? ""
				: intent.getStringExtra("PurchaseTime");
		// Init LAYOUT
		initViews();
		// Set Background Image
		setBackground();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onPageView();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closes the analytics session that onCreate opened.
		FlurryAgent.onEndSession(this);
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageView_store_preview_haru_select:
			// The "" argument is ignored, because doInBackground reads only the path captured in
			// onPreExecute.
			new UpdateMonthHaruInfoTask().execute("");
			break;
		default:
			break;
		}
	}

	private void initViews() {
		// Layout
		mLLayoutMainFull = (LinearLayout) findViewById(R.id.llayout_store_preview_full);
		// Haru Name
		mTVHaruName = (TextView) findViewById(R.id.textView_store_preview_haru_name);
		// Haru Select Button
		mIVHaruSelect = (ImageView) findViewById(R.id.imageView_store_preview_haru_select);
		mIVHaruSelect.setOnClickListener(this);
		// ViewPager
		mIconPreviewViewPager = (ViewPager) findViewById(R.id.store_preivew_viewPager);
		// The adapter is built from the maker and package IDs, and getHaruPath(position) maps each
		// page to its "Maker_Package_Name" path.
		mIconPreviewViewPagerAdapter = new StoreHaruIconPreviewViewPagerAdapter(
				getSupportFragmentManager(), mHaruMakerID, mHaruPackageID,
				getApplicationContext());
		mIconPreviewViewPager.setAdapter(mIconPreviewViewPagerAdapter);
		// Margin
		int pageMargin = 100;
		// ViewPager takes this margin in pixels, not dp.
		mIconPreviewViewPager.setPageMargin(pageMargin);

		mIconPreviewViewPager
				.setOnPageChangeListener(new OnPageChangeListener() {

					// Uses getCurrentItem() for the path and looks up the string resource named
					// path + "_dp_name", so "m1_p2_n3" reads "m1_p2_n3_dp_name". That resource
					// must exist, because getIdentifier returns 0 when it does not, and setText(0)
					// then fails.
					@Override
					public void onPageSelected(int position) {
						// Haru Name
						mTVHaruName
								.setText(getResources()
										.getIdentifier(
												mIconPreviewViewPagerAdapter
														.getHaruPath(mIconPreviewViewPager
																.getCurrentItem())
														+ "_dp_name",
												"string", getPackageName()));
						// Haru Select Button Image Resource
						setHaruNameAndCheck();
					}

					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
						// Fresh Animation objects are loaded on every state change, so a listener
						// set on one never affects a later fade.
						Animation targetOutAnimation = AnimationUtils
								.loadAnimation(getApplicationContext(),
										R.anim.fade_out_store);
						Animation targetInAnimation = AnimationUtils
								.loadAnimation(getApplicationContext(),
										R.anim.fade_in_store);
						switch (state) {
						case ViewPager.SCROLL_STATE_DRAGGING:
							// A user drag fades the pager out, and the listener hides it at the
							// end so it stays invisible while the page moves.
							mIsDragging = true;
							targetOutAnimation
									.setAnimationListener(new AnimationListener() {

										@Override
										public void onAnimationStart(
												Animation animation) {
										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {
										}

										@Override
										public void onAnimationEnd(
												Animation animation) {
											mIconPreviewViewPager
													.setVisibility(View.INVISIBLE);
										}
									});
							mIconPreviewViewPager
									.startAnimation(targetOutAnimation);
							break;
						case ViewPager.SCROLL_STATE_SETTLING:
							// Only a scroll that began with a drag restores visibility. Resetting
							// the flag keeps the IDLE that follows SETTLING from fading in a
							// second time. A programmatic scroll never sets the flag, so it does
							// not animate.
							if (mIsDragging) {
								mIsDragging = false;
								mIconPreviewViewPager
										.setVisibility(View.VISIBLE);
								mIconPreviewViewPager
										.startAnimation(targetInAnimation);
							}
							break;
						case ViewPager.SCROLL_STATE_IDLE:
							if (mIsDragging) {
								mIsDragging = false;
								mIconPreviewViewPager
										.setVisibility(View.VISIBLE);
								mIconPreviewViewPager
										.startAnimation(targetInAnimation);
							}
							break;
						}
					}
				});
		// Haru Name
		mTVHaruName
				.setText(getResources()
						.getIdentifier(
								mIconPreviewViewPagerAdapter.getHaruPath(0)
										+ "_dp_name", "string",
								getPackageName()));
		// Haru Select Button Image Resource
		setHaruNameAndCheck();
	}

	/**
	 * Check that this haru is purchased
	 * 
	 * @param haruPath
	 * @return true if this haru is purchased, false if not
	 */
	private boolean isPurchasedHaru(String haruPath) {
		// The path must have at least three "_" parts. "m1_p2_n3" gives maker m1, package p2 and
		// name n3, and any further parts are ignored. A shorter path throws
		// ArrayIndexOutOfBoundsException, which the task turns into -200.
		String[] temp = haruPath.split("_");
		String haruMakerID = temp[0], haruPackageID = temp[1], haruNameID = temp[2];
		// Stays 0 when no icon row matches, which makes the method return false.
		int purchaseID = 0;
		int purchaseState = -1;
		String orderID = "";
		String productID = "";
		String purchaseToken = "";
		String purchaseTime = "";
		// Get the purchase ID of this selected haru
		String selection = "haru_icon_maker" + " = '"
				+ haruMakerID + "'";
		// The clauses combine into haru_icon_maker = 'm1' and haru_icon_package = 'p2' and
		// haru_icon_name = 'n3'.
		selection += " and "
				+ "haru_icon_package" + " = '"
				+ haruPackageID + "'";
		selection += " and " + "haru_icon_name"
				+ " = '" + haruNameID + "'";
		Cursor cursorHaruIcon = getContentResolver().query(
				HaruContentProvider.CONTENT_URI_HARUICON,
				new String[] { "purchase_id" },
				selection, null, null);
		// Only the first matching row is read.
		if (cursorHaruIcon != null && cursorHaruIcon.getCount() > 0)
			if (cursorHaruIcon.moveToNext()) {
				purchaseID = cursorHaruIcon.getInt(0);
			}
		if (cursorHaruIcon != null)
			cursorHaruIcon.close();

		// purchase_id is read three ways: 1 means a free icon, above 1 is the _ID of a purchase
		// row, and 0 or below means not usable.
		selection = BaseColumns._ID + "=" + purchaseID;
		/**
		 * execute selection
		 * 
		 * check with purchase information
		 */
		// If user purchase the haru
		if (purchaseID > 1) {
			Cursor cursorPurchase = getContentResolver().query(
					HaruContentProvider.CONTENT_URI_PURCHASE, null, selection,
					null, null);
			// If the purchase row is missing, state stays -1 and the strings stay "", so both
			// branches below return false.
			if (cursorPurchase != null && cursorPurchase.getCount() > 0)
				if (cursorPurchase.moveToNext()) {
					productID = cursorPurchase
							.getString(cursorPurchase
									.getColumnIndex("product_id"));
					purchaseState = cursorPurchase
							.getInt(cursorPurchase
									.getColumnIndex("purchase_state"));
					orderID = cursorPurchase
							.getString(cursorPurchase
									.getColumnIndex("order_id"));
					purchaseToken = cursorPurchase
							.getString(cursorPurchase
									.getColumnIndex("purchase_token"));
					purchaseTime = cursorPurchase
							.getString(cursorPurchase
									.getColumnIndex("purchase_time"));
				}
			// Online, the icon counts as purchased only if state is 0 and the stored product,
			// order, token and time equal the values passed in the Intent. Offline, state 0 with
			// all four stored fields non-empty is enough.
			if (cursorPurchase != null)
				cursorPurchase.close();
			// If user can use the network
			return (canUseDataNetwork()) ? (purchaseState == 0
					&& mProductID.equals(productID)
					&& mOrderID.equals(orderID)
					&& mPurchaseToken.equals(purchaseToken) && mPurchaseTime
						.equals(purchaseTime))
					: (purchaseState == 0
							&& !productID.equals("") && !orderID.equals("")
							&& !purchaseToken.equals("") && !purchaseTime
								.equals(""));
		}
		// Else, if the haru is free
		else if (purchaseID == 1)
			return true;
		else
			return false;
	}

	/**
	 * Update HaruIcon information to DB which user chose
	 * 
	 * @param haruPath
	 *            constructed as "MakerID_PackageID_HaruName"
	 * @return inserted or updated row number of month_tb
	 */
	private int updateHaruContentDB(String haruPath) {
		// The event name carries the full path, so each icon is logged as its own event.
		FlurryAgent.logEvent("UseHaruIcon : " + haruPath);
		String[] temp = haruPath.split("_");
		String haruMakerID = temp[0], haruPackageID = temp[1], haruNameID = temp[2];
		// If no icon row matches, haruID and bgID stay 0 and are still written to the month row.
		int haruID = 0, bgID = 0, monthId = 0;
		// Get bg_id match to haruPath
		String selection = "haru_icon_maker" + " = '"
				+ haruMakerID + "'";
		selection += " and "
				+ "haru_icon_package" + " = '"
				+ haruPackageID + "'";
		selection += " and " + "haru_icon_name"
				+ " = '" + haruNameID + "'";
		Cursor cursorHaruIcon = getContentResolver().query(
				HaruContentProvider.CONTENT_URI_HARUICON,
				new String[] { BaseColumns._ID,
						"bg_id" }, selection, null,
				null);
		if (cursorHaruIcon != null && cursorHaruIcon.getCount() > 0)
			if (cursorHaruIcon.moveToNext()) {
				haruID = cursorHaruIcon.getInt(0);
				bgID = cursorHaruIcon.getInt(1);
			}
		if (cursorHaruIcon != null)
			cursorHaruIcon.close();
		// If this month has already data in month_tb, ID of month should be
		// updated
		// Else, update ID of this month should be inserted
		selection = "date" + " = '" + mCurrentMonth
				+ "'";
		// The month row is matched on its date column being exactly the mCurrentMonth string.
		Cursor cursor = this.getApplicationContext().getContentResolver()
				.query(HaruContentProvider.CONTENT_URI_MONTH,
						new String[] { BaseColumns._ID }, selection, null, null);
		if (cursor != null && cursor.getCount() > 0)
			if (cursor.moveToNext()) {
				monthId = cursor.getInt(0);
			}
		if (cursor != null)
			cursor.close();

		ContentValues monthValues = new ContentValues();
		monthValues.put("haru_icon_id", haruID);
		monthValues.put("bg_id", bgID);
		// If data is updated into month_tb
		int updateRowNum = 0;
		// monthId stays 0 when no row for this month was found, which selects the insert branch.
		if (monthId != 0) {
			// Builds an item URI such as ".../month/7", so update() changes only that row and
			// returns the count of rows changed.
			Uri uri = Uri.parse(HaruContentProvider.CONTENT_URI_MONTH
					.toString() + "/" + monthId);
			updateRowNum = getContentResolver().update(uri, monthValues, null,
					null);
		}
		// If data is inserted into month_tb
		else {
			// A new month row also needs its date, a haru_state of 0 and four empty descriptions.
			monthValues.put("date", mCurrentMonth);
			monthValues.put("haru_state", 0);
			monthValues.put("description1", "");
			monthValues.put("description2", "");
			monthValues.put("description3", "");
			monthValues.put("description4", "");
			Uri insertUri = getContentResolver().insert(
					HaruContentProvider.CONTENT_URI_MONTH, monthValues);
			// The last segment of the returned URI is the new row ID, so ".../12" gives 12. The
			// method therefore returns a row count on update and a row ID on insert, and
			// onPostExecute treats any positive value as success. A null insertUri throws here,
			// and the task turns that into -200.
			updateRowNum = Integer.parseInt(insertUri.getLastPathSegment());
		}
		return updateRowNum;
	}

	/**
	 * Set Haru Name and Check Selected
	 */
	private void setHaruNameAndCheck() {
		// When mCurrentHaruPath is null, equals returns false and the page shows the normal,
		// unchecked look.
		if (mIconPreviewViewPagerAdapter.getHaruPath(
				mIconPreviewViewPager.getCurrentItem())
				.equals(mCurrentHaruPath)) {
			mIVHaruSelect
					.setImageResource(R.drawable.haru_basic_clover_menu_check_selected);
			mTVHaruName
					.setTextColor(getResources().getColor(
							R.color.rgb_store_check_selected));
		} else {
			mIVHaruSelect
					.setImageResource(R.drawable.haru_basic_clover_menu_check_normal);
			mTVHaruName
					.setTextColor(getResources().getColor(
							R.color.rgb_store_check_normal));
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than DIALOG_STORE_NOTICE_NOTBUY returns null.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_STORE_NOTICE_NOTBUY:
			dialog = new Dialog(this,
					R.style.Theme_SharePreviewDialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View view = LayoutInflater.from(this).inflate(
					R.layout.layout_alert_dialog, null);
			dialog.setContentView(view);
			break;

		default:
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		switch (id) {
		case DIALOG_STORE_NOTICE_NOTBUY:
			// onPrepareDialog runs on every show, so the message, the hidden cancel button and the
			// OK listener are set up again each time on the cached dialog.
			TextView title = (TextView) dialog
					.findViewById(R.id.textView_dialog_msg);
			title.setText(getResources().getString(
					R.string.store_under_construction_msg));
			// The color string is ARGB, with FF as full opacity.
			title.setTextColor(Color.parseColor("#FF626B4C"));
			Button cancelBtn = (Button) dialog
					.findViewById(R.id.btn_dialog_cancel);
			cancelBtn.setVisibility(View.GONE);
			Button okBtn = (Button) dialog.findViewById(R.id.btn_dialog_ok);
			okBtn.setText(getResources().getString(R.string.dialog_msg_confirm));
			okBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}

	}

	/**
	 * Toast Message
	 * 
	 * @param content
	 * @param length
	 */
	private void showToast(String content, int length) {
		Toast toast = Toast.makeText(getApplicationContext(), content, length);
		// Centers the toast on screen instead of the default bottom position.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Set Background Image
	 */
	private void setBackground() {
		// With maker "m1" and package "p2" this builds "m1_p2". Only a match with one of the first
		// three HARU_MAKER_PACKAGE entries applies HARU_BG_DRAWABLES[0]. Otherwise the layout
		// keeps its default background.
		String maker_package = mHaruMakerID + "_" + mHaruPackageID;
		if (maker_package.equals(HARU_MAKER_PACKAGE[0])
				|| maker_package.equals(HARU_MAKER_PACKAGE[1])
				|| maker_package.equals(HARU_MAKER_PACKAGE[2])) {
			mLLayoutMainFull
					.setBackgroundResource(getResources().getIdentifier(
							HARU_BG_DRAWABLES[0], "drawable", getPackageName()));
		}
	}

	private class UpdateMonthHaruInfoTask extends
			AsyncTask<String, Void, Integer> {
		/**
		 * Captured in onPreExecute on the UI thread, so the background work and the success
		 * message use the page shown at the tap, even if the user swipes meanwhile.
		 */
		private String mHaruPath;
		@Override
		protected void onPreExecute() {
			mHaruPath = mIconPreviewViewPagerAdapter
					.getHaruPath(mIconPreviewViewPager.getCurrentItem());
		}

		@Override
		protected Integer doInBackground(String... args) {
			// Result codes: positive is a row count or row ID, 0 means nothing was written, -100
			// means not purchased with a network, -300 means not purchased without one, and -200
			// means an exception was thrown.
			int returnValue = 0;
			try {
				if (isPurchasedHaru(mHaruPath))
					returnValue = updateHaruContentDB(mHaruPath);
				else {
					// If can use data network
					if (canUseDataNetwork()){
						returnValue = -100;
					}
					// If there no data network connection
					else{
						returnValue = -300;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "UpdateMonthHaruInfoTask Error", e);
				returnValue = -200;
			}
			return returnValue;
		}

		@Override
		protected void onPostExecute(Integer returnValue) {
			// obj carries the path so the handler can record it as current on success.
			Message msg = new Message();
			msg.obj = mHaruPath;
			switch (returnValue) {
			// If There is no Data Network
			case -300:
				msg.what = HANDLER_MSG_WHAT_STORE_NETWORK_EXCEPTION;
				// The handler is created with the activity on the main thread, so handleMessage
				// runs there and may touch views.
				handler.sendMessage(msg);
				break;
			// If there is an error occurred
			case -200:
				msg.what = HANDLER_MSG_WHAT_STORE_UPDATE_EXCEPTION;
				handler.sendMessage(msg);
				break;
			// If the haru is not purchased
			case -100:
				msg.what = HANDLER_MSG_WHAT_STORE_UPDATE_NOTBUY;
				handler.sendMessage(msg);
				break;
			// If there is no row inserted or updated
			case 0:
				msg.what = HANDLER_MSG_WHAT_STORE_UPDATE_NO;
				handler.sendMessage(msg);
				break;
			// If there is row inserted or updated
			default:
				msg.what = HANDLER_MSG_WHAT_STORE_UPDATE_OK;
				handler.sendMessage(msg);
				break;
			}
		}
	}

	/**
	 * Handler of main thread
	 */
	Handler handler = new Handler() {
		// UPDATE_EXCEPTION and UPDATE_NO give the user no feedback. Only the network, not-bought
		// and OK codes have visible effects.
		public void handleMessage(Message msg) {
			if (msg.what == HANDLER_MSG_WHAT_STORE_NETWORK_EXCEPTION) {
				showToast(
						getResources().getString(
								R.string.store_internet_connection_warning),
						Toast.LENGTH_LONG);
			} else if (msg.what == HANDLER_MSG_WHAT_STORE_UPDATE_EXCEPTION) {
			} else if (msg.what == HANDLER_MSG_WHAT_STORE_UPDATE_NOTBUY) {
				// notify the buy haru again
				showToast(
						getResources().getString(R.string.store_not_buy_msg),
						Toast.LENGTH_SHORT);
			} else if (msg.what == HANDLER_MSG_WHAT_STORE_UPDATE_NO) {
			} else if (msg.what == HANDLER_MSG_WHAT_STORE_UPDATE_OK) {
				// Recording the chosen path makes the check mark follow that page, both now and as
				// the user swipes back to it.
				mCurrentHaruPath = (String) msg.obj;
				setHaruNameAndCheck();
			}
		}
	};

	/**
	 * Only Wi-Fi and mobile are checked, and the method returns true if either is connected. Other
	 * network types do not count.
	 */
	private boolean canUseDataNetwork() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Devices without a given network type return null for it
		boolean isWifiConn = ni != null && ni.isConnected();
		ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isMobileConn = ni != null && ni.isConnected();
		return (isWifiConn || isMobileConn);
	}
}
