/*
 * Shows one pager page per day, from a fixed first date through a fixed last date, under a
 * floating title and four floating menu buttons. The buttons open the descriptions, share, edit
 * and month screens, or jump to today. onCreate picks the starting page and builds the pager; a
 * page index maps back to a date by adding it to the base date. Each resume and each settling
 * swipe re-queries the content provider for the shown month's four descriptions and the icon base
 * path. The current page is saved to preferences on save and destroy so the next launch reopens
 * it, and child screens' result codes drive transitions, button re-enabling or quitting.
 */
package com.gc.afirehouse.haru.day;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.gc.afirehouse.haru.AboutActivity;
import com.gc.afirehouse.haru.CommonVariables;
import com.gc.afirehouse.haru.R;
import com.gc.afirehouse.haru.database.HaruContentProvider;
import com.gc.afirehouse.haru.guide.UsageGuideActivity;
import com.gc.afirehouse.haru.month.MonthViewActivity;
import com.gc.afirehouse.haru.settings.EditHaruActivity;
import com.gc.afirehouse.haru.share.SharePreviewDialogActivity;
import com.gc.afirehouse.haru.util.HaruUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DayViewActivity extends FragmentActivity implements View.OnClickListener, CommonVariables {

	/* VARIABLES */

	public static boolean mStaticDaySaveInstance = false;
	public static int mStaticDayFragmentLoadNumber = 0;
	public static int mStaticDayFragmentSaveNumber = 0;
	/**
	 * Shared by every instance: the month button only works once this is at least 3, and
	 * showMonthView resets it to 0.
	 */
	public static int mStaticDayFragmentLoadCount = 0;
	private final String TAG = "DayViewActivity";
	/**
	 * Id routed through showDialog, onCreateDialog and onPrepareDialog for the exit confirmation.
	 */
	private final int DIALOG_EXIT = 9999;
	private ViewPager mDayViewPager;
	private DayViewPagerAdapter mDayViewPagerAdapter;
	private TextView mTextViewFloatingTitle;
	private ImageView mImageViewFloatingTitle;
	private ImageView mImageViewFloatingMenu[] = new ImageView[4];
	private Calendar mBaseCalendar = Calendar.getInstance();
	private Calendar mLastCalendar = Calendar.getInstance();
	private Calendar mTodayCalendar = Calendar.getInstance();
	private boolean mIsQueryComplete = false;
	private String mStrHaruBasePath = "";
	private String[] mStrHaruDescriptions = new String[4];
	private int mPositionDayViewLastPage;
	/**
	 * -1 means no explicit page was chosen.
	 */
	private int mPositionDayViewSelectedPage = -1;

	/* LIFE CYCLE */

	public DayViewActivity() {
		super();
	}

	public DayViewActivity(int selectedPosition) {
		super();
		mPositionDayViewSelectedPage = selectedPosition;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_day_view);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		SharedPreferences pref = getSharedPreferences("com.gc.afirehouse.haru", MODE_PRIVATE);
		// -1 when no position has been saved yet, which later makes initViews open today's page.
		mPositionDayViewLastPage = pref.getInt("DayViewPageLastPosition", -1);

		// Sources are applied in rising priority: saved position, then the constructor value, then
		// the intent extra.
		if (mPositionDayViewSelectedPage > -1)
			mPositionDayViewLastPage = mPositionDayViewSelectedPage;

		Intent intent = getIntent();
		if (intent != null) {
			int selectedDayPosition = intent.getIntExtra("SelectedDayPosition", -1);
			if (selectedDayPosition > -1)
				mPositionDayViewLastPage = selectedDayPosition;
		}
		// Both calendars must be set before initViews, because the adapter and getDayPosition read
		// them.
		setBaseCalendar();
		setLastDayCalendar();
		initViews();

		showUsageGuide();

		// flurry
		FlurryAgent.onStartSession(DayViewActivity.this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onPageView();
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(DayViewActivity.this);
	}

	private void showUsageGuide() {
		SharedPreferences pref = getSharedPreferences("com.gc.afirehouse.haru", MODE_PRIVATE);
		int usageGuideState = pref.getInt("UsageGuideState", 0);

		// The flag is written before the guide launches, so the guide shows only on the first run.
		if (usageGuideState == 0) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("UsageGuideState", 1);
			editor.commit();

			Intent intent = new Intent(DayViewActivity.this, UsageGuideActivity.class);
			intent.putExtra("CallActivity", getClass().getSimpleName());
			startActivity(intent);

		}
	}

	protected void onResume() {
		super.onResume();
		loadDescriptions();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == ACTIVITY_RESULT_MONTH_QUIT) {
			setResult(ACTIVITY_RESULT_MAIN_QUIT);
			finish();
		} else if (resultCode == ACTIVITY_RESULT_MONTH_SWITCH) {
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			// Re-registers the month button's listener when the month screen reports a switch
			// back.
			mImageViewFloatingMenu[2].setOnClickListener(this);
		} else if (resultCode == ACTIVITY_RESULT_MONTH_SELECTED_DAY) {
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			// A missing extra gives 0, the base date's page.
			int position = data.getIntExtra("SelectedDayPosition", 0);
			mDayViewPager.setCurrentItem(position, false);
		} else if (resultCode == ACTIVITY_RESULT_SHARE_TO_DAY) {
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		} else if (resultCode == ACTIVITY_RESULT_EDIT_TO_DAY) {
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			// Restores the edit button listener that showEditHaru removed before launching the
			// edit screen.
			mImageViewFloatingMenu[1].setOnClickListener(this);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_about) {
			startActivity(new Intent(DayViewActivity.this, AboutActivity.class));
		}
		return true;
	}

	@Override
	public void onDestroy() {
		SharedPreferences pref = getSharedPreferences("com.gc.afirehouse.haru", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// commit writes synchronously, so the position is stored before the activity goes away.
		editor.putInt("DayViewPageLastPosition", mDayViewPager.getCurrentItem());
		editor.commit();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		switch (vId) {
			case R.id.textView_floating_title:
			case R.id.imageView_floating_title:
				FlurryAgent.logEvent("Title From Day");
				showHaruDescriptions();
				break;
			case R.id.imageView_floating_menu_0:
				showSharePreview();
				FlurryAgent.logEvent("ShareView From Day");
				break;
			case R.id.imageView_floating_menu_1:
				// The edit screen needs mStrHaruBasePath, which is only set once
				// loadDescriptions has run.
				if (mIsQueryComplete) {
					showEditHaru();
					FlurryAgent.logEvent("Settings From Day");
				}
				break;
			case R.id.imageView_floating_menu_2:
				// Below 3 the tap is ignored and nothing is logged.
				if (mStaticDayFragmentLoadCount >= 3) {
					showMonthView();
					FlurryAgent.logEvent("Switch From Day");
				}
				break;
			case R.id.imageView_floating_menu_3:
				setCurrentDayPosition();
				FlurryAgent.logEvent("Today From Day");
				break;
		}
	}

	@Override
	public void onBackPressed() {
		showDialog(DIALOG_EXIT);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		SharedPreferences pref = getSharedPreferences("com.gc.afirehouse.haru", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("DayViewPageLastPosition", mDayViewPager.getCurrentItem());
		editor.commit();
		mStaticDaySaveInstance = true;
		super.onSaveInstanceState(outState);
	}

	/* METHODS */

	private void initViews() {
		mDayViewPager = (ViewPager) findViewById(R.id.day_viewPager);
		// The adapter gets the last date, so the pages run from the base date through
		// mLastCalendar inclusive.
		mDayViewPagerAdapter = new DayViewPagerAdapter(getSupportFragmentManager(), mLastCalendar,
				getApplicationContext());
		mDayViewPager.setAdapter(mDayViewPagerAdapter);

		mTextViewFloatingTitle = (TextView) findViewById(R.id.textView_floating_title);
		mTextViewFloatingTitle.setTextColor(Color.parseColor(HARU_BASIC_FONT_COLOR_1ST));
		mTextViewFloatingTitle.setOnClickListener(this);
		mImageViewFloatingTitle = (ImageView) findViewById(R.id.imageView_floating_title);
		mImageViewFloatingTitle.setOnClickListener(this);

		// Ids are looked up by name, imageView_floating_menu_0 through _3, so the layout must
		// define all four or findViewById returns null and setOnClickListener throws.
		for (int i = 0; i < 4; i++) {
			mImageViewFloatingMenu[i] = (ImageView) findViewById(getResources().getIdentifier(
					"imageView_floating_menu_" + i, "id", getPackageName()));
			mImageViewFloatingMenu[i].setOnClickListener(this);
		}

		// Without a saved or requested page, the pager opens on today's index.
		if (mPositionDayViewLastPage > -1)
			mDayViewPager.setCurrentItem(mPositionDayViewLastPage, false);
		else
			mDayViewPager.setCurrentItem(getDayPosition(mTodayCalendar), false);

		mDayViewPager.setPageMargin(100);

		mDayViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Descriptions are reloaded when a swipe starts settling, so the title data
				// follows the page being shown.
				if (state == ViewPager.SCROLL_STATE_SETTLING)
					loadDescriptions();
			}
		});
	}

	/**
	 * Page index is the whole-day difference from the base date; the +1 and -1 cancel. Both
	 * calendars carry the time of day from getInstance, and each is counted in its own local time
	 * (the zone's offset then, 1960's included), so the division by 86,400,000 ms lines up.
	 * E.g. 3 January 1960 gives 2.
	 */
	private int getDayPosition(Calendar to) {
		long startDay = HaruUtils.getLocalDay(mBaseCalendar);
		long endDay = HaruUtils.getLocalDay(to);

		int count = (int) (endDay - startDay) + 1;

		return count - 1;
	}

	private void setBaseCalendar() {
		String[] arrStartDate = HARU_FIRST_DATE.split("-");
		// set replaces only year, month and day; the time of day stays as getInstance left it.
		mBaseCalendar.set(Integer.parseInt(arrStartDate[0]), Integer.parseInt(arrStartDate[1]),
				Integer.parseInt(arrStartDate[2]));
	}

	private void setLastDayCalendar() {
		String[] arrEndDate = HARU_LAST_DATE.split("-");
		mLastCalendar.set(Integer.parseInt(arrEndDate[0]), Integer.parseInt(arrEndDate[1]), Integer.parseInt(arrEndDate[2]));
	}

	/**
	 * Date used by the title, share and edit screens: base date plus current item, the shown
	 * page's day, e.g. item 0 gives 1 January 1960.
	 */
	private Calendar getCalendarFromPosition() {
		Calendar result = Calendar.getInstance();
		// Copies only the date fields, so the base calendar itself is never moved.
		result.set(mBaseCalendar.get(Calendar.YEAR), mBaseCalendar.get(Calendar.MONTH), mBaseCalendar.get(Calendar.DAY_OF_MONTH));
		// Adding to DAY_OF_YEAR rolls over months and years, e.g. item 40 lands 40 calendar days
		// after the base date.
		result.add(Calendar.DAY_OF_YEAR, mDayViewPager.getCurrentItem());
		return result;
	}

	@Override
	public String toString() {
		return TAG;
	}

	/* OTHER METHODS */

	public void setCurrentDayPosition() {
		// Animated scroll, unlike setSelectedDayPosition, which jumps directly.
		mDayViewPager.setCurrentItem(getDayPosition(mTodayCalendar), true);
	}

	public void setSelectedDayPosition(int position) {
		mDayViewPager.setCurrentItem(position, false);
	}

	private void showMonthView() {
		// Resetting here means the month button stays inert after return until the count reaches 3
		// again.
		mStaticDayFragmentLoadCount = 0;
		Intent intent = new Intent(DayViewActivity.this, MonthViewActivity.class);
		startActivityForResult(intent, ACTIVITY_REQUEST_MONTH_FROM_DAY);
	}

	private void showHaruDescriptions() {
		Intent intent = new Intent(DayViewActivity.this, DayHaruDescriptionsDialogActivity.class);

		Calendar temp = getCalendarFromPosition();
		intent.putExtra("YEAR", temp.get(Calendar.YEAR));
		intent.putExtra("MONTH", temp.get(Calendar.MONTH));
		intent.putExtra("DAY", temp.get(Calendar.DAY_OF_MONTH));

		startActivity(intent);
	}

	private void showSharePreview() {
		Intent intent = new Intent(DayViewActivity.this, SharePreviewDialogActivity.class);

		Calendar temp = getCalendarFromPosition();

		intent.putExtra("CalledActivity", getClass().getSimpleName());
		intent.putExtra("YEAR", temp.get(Calendar.YEAR));
		// Only year and month are sent here and to the edit screen; the descriptions screen also
		// gets the day.
		intent.putExtra("MONTH", temp.get(Calendar.MONTH));

		startActivityForResult(intent, ACTIVITY_REQUEST_SHARE_FROM_DAY);
	}

	private void showEditHaru() {
		// Unregistered to block a second launch on repeated taps; onActivityResult restores it on
		// ACTIVITY_RESULT_EDIT_TO_DAY.
		mImageViewFloatingMenu[1].setOnClickListener(null);

		Intent intent = new Intent(DayViewActivity.this, EditHaruActivity.class);
		Calendar temp = getCalendarFromPosition();

		intent.putExtra("CalledActivity", getClass().getSimpleName());
		intent.putExtra("YEAR", temp.get(Calendar.YEAR));
		intent.putExtra("MONTH", temp.get(Calendar.MONTH));
		intent.putExtra("HaruBasePath", mStrHaruBasePath);

		startActivityForResult(intent, ACTIVITY_REQUEST_EDIT_FROM_DAY);
	}

	private void loadDescriptions() {
		// Cleared first so a month with no row shows empty strings instead of the previous month's
		// text.
		for (int k = 0; k < 4; k++)
			mStrHaruDescriptions[k] = "";

		Calendar thisMonth = getCalendarFromPosition();
		// Month rows are keyed by a "yyyy-MM" string, so every day in a month reads the same four
		// descriptions.
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM");
		String date = s.format(thisMonth.getTime());

		String selection;
		String projection[];
		Cursor cursorMonth;
		Cursor cursorHaru;

		int haruId = 0;

		selection = "date = '" + date + "'";
		projection = new String[] { "description1", "description2", "description3", "description4" };

		cursorMonth = getContentResolver().query(HaruContentProvider.CONTENT_URI_MONTH, projection, selection, null, null);
		// Only the first matching row is used; its four columns fill the description slots in
		// projection order.
		if (cursorMonth != null && cursorMonth.getCount() > 0 && cursorMonth.moveToNext()) {
			for (int i = 0; i < 4; i++)
				mStrHaruDescriptions[i] = cursorMonth.getString(i);
		}
		if (cursorMonth != null)
			cursorMonth.close();

		// The icon row id is always 0 here.
		Uri uri = Uri.parse(HaruContentProvider.CONTENT_URI_HARUICON.toString() + "/" + haruId);
		ContentResolver cr = getApplicationContext().getContentResolver();

		projection = new String[] { "haru_icon_maker", "haru_icon_package", "haru_icon_name" };
		cursorHaru = cr.query(uri, projection, null, null, null);

		if (cursorHaru != null && cursorHaru.getCount() > 0) {
			// The path is maker, package and name joined by underscores with a trailing one; if
			// the row can't be moved to, the previous path is kept.
			if (cursorHaru.moveToNext())
				mStrHaruBasePath = cursorHaru.getString(0) + "_" + cursorHaru.getString(1) + "_" + cursorHaru.getString(2) + "_";
		} else {
			// The fallback has no trailing underscore, unlike the path built from a row.
			mStrHaruBasePath = "haru_basic_clover";
		}

		if (cursorHaru != null)
			cursorHaru.close();

		// Set after both queries, which enables the edit button in onClick.
		mIsQueryComplete = true;
	}

	/* Alert Dialog */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_EXIT:
				// Built once per id; onPrepareDialog fills text and listeners each time it is
				// shown.
				dialog = new Dialog(this, R.style.Theme_SharePreviewDialog);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				final View dialogView = LayoutInflater.from(this).inflate(R.layout.layout_alert_dialog, null);
				dialog.setContentView(dialogView);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog messageDialog) {
		switch (id) {
			case DIALOG_EXIT:

				TextView title = (TextView) messageDialog.findViewById(R.id.textView_dialog_msg);
				// Spaces on both sides pad the message inside the dialog.
				title.setText("          " + getResources().getString(R.string.exit_dialog_message) + "          ");
				title.setTextColor(Color.parseColor(HARU_BASIC_FONT_COLOR_1ST));

				Button cancelBtn = (Button) messageDialog.findViewById(R.id.btn_dialog_cancel);
				cancelBtn.setText(getResources().getString(R.string.exit_dialog_cancel));

				Button okBtn = (Button) messageDialog.findViewById(R.id.btn_dialog_ok);
				okBtn.setText(getResources().getString(R.string.exit_dialog_ok));

				cancelBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						messageDialog.dismiss();
					}
				});

				okBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						messageDialog.dismiss();
						// Passes the quit result to the caller before finishing, as the month
						// screen's quit result does.
						setResult(ACTIVITY_RESULT_MAIN_QUIT);
						finish();
					}
				});

				break;
		}

	}
}
