/*
 * Shows a seven-page usage guide in a swipeable pager with a row of progress dots and left and
 * right arrow buttons. The field mPageIndex is the shared state: pager scroll callbacks and arrow
 * clicks change it, and setViews repaints the dots and arrows from it. The close icon and the back
 * key both go through onBackPressed, which either leaves at once or, when opened from
 * DayViewActivity, shows a quit dialog built by onCreateDialog and wired up by onPrepareDialog. A
 * Flurry session starts in onCreate and ends in onStop.
 */
package com.gc.afirehouse.haru.guide;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.gc.afirehouse.haru.CommonVariables;
import com.gc.afirehouse.haru.R;

public class UsageGuideActivity extends FragmentActivity implements CommonVariables, OnClickListener {
	private final String TAG = UsageGuideActivity.class.getSimpleName();

	private ImageView mIVClose;
	
	/**
	 * Sizes the dot array and bounds the loops over it, so it must agree with the adapter's page
	 * count and the tv_dot_progress_N views in the layout.
	 */
	final int USAGE_GUIDE_PAGE_COUNT = 7;
	
	private ViewPager mUsageGuideViewPager;
	private UsageGuideViewPagerAdapter mUsageGuideViewPagerAdapter;
	
	private ImageView mIVArrowLeft, mIVArrowRight;
	/**
	 * Zero-based index of the page shown; setViews reads it to choose the highlighted dot and
	 * which arrows show.
	 */
	private int mPageIndex = 0;
	
	private TextView[] mTVDotProgress = new TextView[USAGE_GUIDE_PAGE_COUNT];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_usage_guide);
		
		// Null when the caller passed no "CallActivity" extra; onBackPressed checks for null
		// before comparing.
		mStrCallActivity = getIntent().getStringExtra("CallActivity");
		
		initViews();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onPageView();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private void initViews() {
		mIVClose = (ImageView) this.findViewById(R.id.iv_settings_usage_guide_close);
		mIVClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		mUsageGuideViewPager = (ViewPager) this.findViewById(R.id.vp_settings_usage_guide);
		mUsageGuideViewPagerAdapter = new UsageGuideViewPagerAdapter(getSupportFragmentManager());
		mUsageGuideViewPager.setAdapter(mUsageGuideViewPagerAdapter);
		mUsageGuideViewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageScrollStateChanged(int state) {
				// The index is refreshed both when a swipe starts settling and when it comes to
				// rest, so the dots change as soon as the target page is known; the start of a
				// drag is ignored.
				if (state == ViewPager.SCROLL_STATE_SETTLING) {
					mPageIndex = mUsageGuideViewPager.getCurrentItem();
					setViews();
				} else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
				} else if (state == ViewPager.SCROLL_STATE_IDLE) {
					mPageIndex = mUsageGuideViewPager.getCurrentItem();
					setViews();
				}
			}
		});
		
		mIVArrowLeft = (ImageView) this.findViewById(R.id.iv_usage_guide_arrow_left);
		mIVArrowRight = (ImageView) this.findViewById(R.id.iv_usage_guide_arrow_right);
		mIVArrowLeft.setOnClickListener(this);
		mIVArrowRight.setOnClickListener(this);
		
		for (int i = 0; i < USAGE_GUIDE_PAGE_COUNT; i++) {
			// Dot views are looked up by name, tv_dot_progress_0 through tv_dot_progress_6.
			mTVDotProgress[i] = (TextView) this.findViewById(getResources().getIdentifier("tv_dot_progress_" + i, "id", getPackageName()));
		}
		
		setViews();
	}
	
	@Override
	protected void onResume() {
		// Puts the pager back on the saved index without animation, then repaints the dots and
		// arrows.
		mUsageGuideViewPager.setCurrentItem(mPageIndex, false);
		setViews();
		super.onResume();
	}

	private void setViews() {
		for (int i = 0; i < USAGE_GUIDE_PAGE_COUNT; i++) {
			if (mPageIndex == i) {
				mTVDotProgress[i].setTextColor(Color.parseColor("#5aaad6"));
			} else {
				mTVDotProgress[i].setTextColor(Color.parseColor("#FFB9CA8F"));
			}
		}
		
		// The left arrow is hidden on the first page and the right arrow on the last; for index 6
		// of 7 only the left arrow shows, which keeps arrow clicks inside 0..6.
		if (mPageIndex == 0) {
			mIVArrowLeft.setVisibility(View.GONE);
			mIVArrowRight.setVisibility(View.VISIBLE);
		} else if (mPageIndex == USAGE_GUIDE_PAGE_COUNT - 1) {
			mIVArrowLeft.setVisibility(View.VISIBLE);
			mIVArrowRight.setVisibility(View.GONE);
		} else {
			mIVArrowLeft.setVisibility(View.VISIBLE);
			mIVArrowRight.setVisibility(View.VISIBLE);
		}
	}
	
	/* Common Functions */
	private String mStrCallActivity = "";
	
	@Override
	public void onBackPressed() {
		// Only a guide opened from DayViewActivity asks for confirmation; any other caller closes
		// at once.
		if (mStrCallActivity != null && mStrCallActivity.equals("DayViewActivity"))
			showDialog(DIALOG_GUIDE_QUIT);	
		else
			super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Stays null for any id other than DIALOG_GUIDE_QUIT.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_GUIDE_QUIT:
			dialog = new Dialog(this, R.style.Theme_SharePreviewDialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View dialogView = LayoutInflater.from(this).inflate(R.layout.layout_alert_dialog, null);
			dialog.setContentView(dialogView);
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		// Runs every time the dialog is shown, so the text and click listeners are set here, not
		// in onCreateDialog.
		TextView title = (TextView) dialog.findViewById(R.id.textView_dialog_msg);
		Button cancelBtn = (Button) dialog.findViewById(R.id.btn_dialog_cancel);
		Button okBtn = (Button) dialog.findViewById(R.id.btn_dialog_ok);

		switch (id) {
		case DIALOG_GUIDE_QUIT:
			title.setText(getResources().getString(R.string.settings_usage_guide_quit));
			break;
		}

		title.setTextColor(Color.parseColor("#FF626B4C"));
		
		okBtn.setText(getResources().getString(R.string.exit_dialog_ok));
		okBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Confirming closes the whole guide, not only the dialog.
				finish();
			}
		});
		
		cancelBtn.setText(getResources().getString(R.string.exit_dialog_cancel));
		cancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_usage_guide_arrow_left:
			// The index is stepped before the pager moves; from page 2 the right arrow sets it to
			// 3 and animates to page 3, and the scroll callbacks then repaint.
			mUsageGuideViewPager.setCurrentItem(--mPageIndex, true);
			break;
		case R.id.iv_usage_guide_arrow_right:
			mUsageGuideViewPager.setCurrentItem(++mPageIndex, true);
			break;
		}
	}
}
