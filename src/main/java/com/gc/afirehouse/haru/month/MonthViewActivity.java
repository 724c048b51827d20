/*
 * Shows a month calendar as swipeable pages, where page 0 is the month of mBaseCalendar and each
 * later page is one month further. Floating buttons open the descriptions, share, edit, day-view
 * and jump-to-today actions. onCreate fixes the base and last calendars before building the pager.
 * The shown page is saved in shared preferences under MonthViewPageLastPosition so that a new
 * instance reopens on it. Whenever the pager settles or the activity resumes, loadDescriptions
 * reads the shown month's row and icon row from the content provider, fills the descriptions, icon
 * path and background, and unlocks the edit button.
 */
package com.gc.afirehouse.haru.month;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.gc.afirehouse.haru.AboutActivity;
import com.gc.afirehouse.haru.CommonVariables;
import com.gc.afirehouse.haru.R;
import com.gc.afirehouse.haru.database.HaruContentProvider;
import com.gc.afirehouse.haru.day.DayViewActivity;
import com.gc.afirehouse.haru.settings.EditHaruActivity;
import com.gc.afirehouse.haru.share.SharePreviewDialogActivity;
import com.gc.afirehouse.haru.util.HaruUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MonthViewActivity extends FragmentActivity implements CommonVariables, OnClickListener {

    /**
     * Holds "MonthViewActivity", because the initializer calls the toString override further down
     * rather than the default Object form.
     */
    private final String TAG = MonthViewActivity.this.toString();
    /**
     * Dialog id shared by onBackPressed, onCreateDialog and onPrepareDialog; any other id yields a
     * null dialog from onCreateDialog.
     */
    private final int DIALOG_EXIT = 9999;

    /** SaveInstance **/
    public static boolean mStaticMonthSaveInstance = false; /* onSaveInstanceState가 호출되었는지 여부 */
    public static int mStaticMonthFragmentLoadNumber = 0;
    public static int mStaticMonthFragmentSaveNumber = 0;

    /** AttachContext **/
    private Context mContext;

    /** View variables **/
    private FrameLayout mLayoutMonthFullBody;
    /**
     * Page index equals months after the base month, so every position conversion in this class
     * depends on that mapping.
     */
    private ViewPager mMonthViewPager;
    private MonthViewPagerAdapter mMonthViewPagerAdapter;

    /** 뷰에 나타나는 변수들 **/
    private int mBackgroundID = 0;
    private TextView mTextViewFloatingTitle;
    private ImageView mImageViewFloatingTitle;
    /**
     * Four floating buttons, found by id name in initViews; index 0 shares, 1 edits, 2 switches to
     * the day view and 3 jumps to today, as dispatched in onClick.
     */
    private ImageView[] mImageViewFloatingMenu = new ImageView[4];
    /**
     * -1 means no page has been saved yet, in which case initViews falls back to the page for
     * today's month.
     */
    private int mPositionMonthViewLastPage = -1;

    /** Calendar 변수 **/
    private Calendar mBaseCalendar = Calendar.getInstance();
    /**
     * Handed to the pager adapter as the limit for the last page.
     */
    private Calendar mLastCalendar = Calendar.getInstance();
    /**
     * Captured once when the activity object is created and never refreshed, so "today" stays
     * fixed for the life of this instance.
     */
    private Calendar mTodayCalendar = Calendar.getInstance();

    /**
     * Stays false until loadDescriptions has run once; onClick ignores the edit button until then,
     * so the editor is not opened before the month's data and icon path are read.
     */
    private boolean mIsQueryComplete = false;

    /** Resource infomation **/
    private String mStrHaruBasePath = "";
    /**
     * Reset to empty strings at the start of every load, so a month with no stored row shows none
     * of the previous month's text.
     */
    private String mStrHaruDescriptions[] = new String[HARU_MAX_COUNT];

    /********************* Override Methods Block *********************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* 타이틀바 없애는 부분 */
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        /* Set Layout */
        setContentView(R.layout.activity_month_view);

        /* Set Animation transition */
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        // Reads the page written by onDestroy or onSaveInstanceState; the -1 default marks a first
        // launch.
        SharedPreferences pref = getSharedPreferences("com.gc.afirehouse.haru", MODE_PRIVATE);
        mPositionMonthViewLastPage = pref.getInt("MonthViewPageLastPosition", -1);

        /* Set base Date for month view */
        setBaseCalendar();

        /* Set last Date for month view */
        setLastCalendar();

        /* View initialization */
        initViews();

        /* Flurry Analytics Start session */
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
        // mContext must be set before setListenerForViews and setBackground, which both read it.
        // Re-adding listeners on every resume also restores the edit button listener that
        // showEditHaru cleared.
        mContext = this;
        super.onResume();

        /* Set Listener for Views */
        setListenerForViews();

        /* Set for descriptions */
        loadDescriptions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the about item starts anything, yet true is returned for every item, so no item
        // falls through to default handling.
        if (item.getItemId() == R.id.menu_about) {
            startActivity(new Intent(this, AboutActivity.class));
        }

        return true;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.textView_floating_title:
            case R.id.imageView_floating_title:
                showHaruDescriptions();

                FlurryAgent.logEvent("Title From Month");
                break;
            case R.id.imageView_floating_menu_0:
                showSharePreview();

                FlurryAgent.logEvent("ShareView From Month");
                break;
            case R.id.imageView_floating_menu_1:
                // The edit screen is given mStrHaruBasePath and the shown month, so taps before
                // the first load completes do nothing.
                if (mIsQueryComplete) {
                    showEditHaru();

                    FlurryAgent.logEvent("Settings From Month");
                }
                break;
            case R.id.imageView_floating_menu_2:
                showDayView();

                FlurryAgent.logEvent("Switch From Month");
                break;
            case R.id.imageView_floating_menu_3:
                setCurrentMonthPosition();

                FlurryAgent.logEvent("Today From Month");
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        SharedPreferences pref = getSharedPreferences("com.gc.afirehouse.haru", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Stores the shown page so the next onCreate can reopen it; commit writes synchronously,
        // before the activity is torn down.
        editor.putInt("MonthViewPageLastPosition", mMonthViewPager.getCurrentItem());
        editor.commit();

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        SharedPreferences pref = getSharedPreferences("com.gc.afirehouse.haru", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("MonthViewPageLastPosition", mMonthViewPager.getCurrentItem());
        editor.commit();

        // Nothing in this class lowers the flag again once it is raised here.
        mStaticMonthSaveInstance = true;

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code selects which slide animation plays on the way back from the child
        // screen.
        if (resultCode == ACTIVITY_RESULT_SHARE_TO_MONTH) { /* 왼쪽으로 push됨 */
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        } else if (resultCode == ACTIVITY_RESULT_EDIT_TO_MONTH) {/* 오른쪽으로 push됨 */
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            // Re-enables the edit button that showEditHaru disconnected to block repeated launches
            // while the editor opens.
            mImageViewFloatingMenu[1].setOnClickListener(this);
        }

    }

    @Override
    public void onBackPressed() {
        // Back never finishes directly; it opens the exit dialog, whose OK button finishes with
        // the quit result.
        showDialog(DIALOG_EXIT);
    }

    /********************* Class Methods Block *********************/

    /**
     * View 초기화를 위한 메소드
     */
    private void initViews() {

        mLayoutMonthFullBody = (FrameLayout) findViewById(R.id.layout_month_full);

        mMonthViewPager = (ViewPager) findViewById(R.id.month_viewPager);
        // The adapter reads mLastCalendar, so setLastCalendar must run before initViews.
        mMonthViewPagerAdapter = new MonthViewPagerAdapter(getSupportFragmentManager(), mLastCalendar);
        mMonthViewPager.setAdapter(mMonthViewPagerAdapter);

        mTextViewFloatingTitle = (TextView) findViewById(R.id.textView_floating_title);
        mTextViewFloatingTitle.setTextColor(Color.parseColor(HARU_BASIC_FONT_COLOR_1ST));
        mTextViewFloatingTitle.setOnClickListener(this);

        mImageViewFloatingTitle = (ImageView) findViewById(R.id.imageView_floating_title);

        for (int i = 0; i < 4; i++) {
            // The ids are looked up by name, so the layout must define imageView_floating_menu_0
            // through _3; a missing one leaves a null entry that setListenerForViews would
            // dereference.
            mImageViewFloatingMenu[i] = (ImageView) findViewById(getResources().getIdentifier("imageView_floating_menu_" + i, "id", getPackageName()));
        }

        // Jumps without animation either to the saved page or, on first launch, to today's month.
        if (mPositionMonthViewLastPage == -1)
            mMonthViewPager.setCurrentItem(getCurrentMonthPosition(), false);
        else
            mMonthViewPager.setCurrentItem(mPositionMonthViewLastPage, false);

        mMonthViewPager.setPageMargin(100);
        mMonthViewPager.setOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

                // Reloads the descriptions and background each time a swipe settles onto a page,
                // so the data follows the shown month.
                if (state == ViewPager.SCROLL_STATE_SETTLING) /* 페이지가 넘어가서 고정됨 */
                    loadDescriptions();
            }

        });

    }

    /**
     * 오늘 날짜를 기준으로 뷰페이저의 현재 페이지를 리턴한다.
     */
    private int getCurrentMonthPosition() {

        // Example: with base year B, today's year B+1 and today's month index 2, this gives 12 and
        // then 12 + 3 - 1 = 14, so page 14. The base month itself is not subtracted.
        int gapMonth = (mTodayCalendar.get(Calendar.YEAR) - mBaseCalendar.get(Calendar.YEAR)) * 12;
        gapMonth += (mTodayCalendar.get(Calendar.MONTH) + 1) - 1;

        return gapMonth;
    }

    /**
     * 필드 baseCalendar를 설정한다.
     */
    private void setBaseCalendar() {

        // HARU_FIRST_DATE needs at least three dash-separated integers; a non-number throws
        // NumberFormatException. The three values go into Calendar.set in that order, while the
        // time of day stays as it was at creation.
        String[] arrStartDate = HARU_FIRST_DATE.split("-");

        mBaseCalendar.set(Integer.parseInt(arrStartDate[0]), Integer.parseInt(arrStartDate[1]), Integer.parseInt(arrStartDate[2]));
    }

    /**
     * 뷰페이저의 마지막 페이지를 설정하기 위한 달력
     */
    private void setLastCalendar() {
        // Same parsing rules as setBaseCalendar, applied to HARU_LAST_DATE.
        String[] arrEndDate = HARU_LAST_DATE.split("-");

        mLastCalendar.set(Integer.parseInt(arrEndDate[0]), Integer.parseInt(arrEndDate[1]), Integer.parseInt(arrEndDate[2]));
    }

    @Override
    public String toString() {
        return "MonthViewActivity";
    }

    /**
     * 달력을 오늘 날짜로 페이지 이동
     */
    public void setCurrentMonthPosition() {

        // Unlike the start-up jump in initViews, this one scrolls with animation.
        mMonthViewPager.setCurrentItem(getCurrentMonthPosition(), true);
    }

    /**
     * 일간보기 화면으로 전환
     */
    private void showDayView() {

        // Clears the day screen's static state so that it treats the coming transition as a first
        // start.
        DayViewActivity.mStaticDaySaveInstance = false; /* Set first transition because go to DayViewActivity */
        DayViewActivity.mStaticDayFragmentLoadNumber = 0;
        DayViewActivity.mStaticDayFragmentSaveNumber = 0;

        // The switch itself is left to the activity that started this one, which receives this
        // result code.
        setResult(ACTIVITY_RESULT_MONTH_SWITCH); /* Set result code when switching view mode */
        finish();
    }

    /**
     * 하루설명 보기 화면으로 전환
     */
    private void showHaruDescriptions() {

        Intent intent = new Intent(this, MonthHaruDescriptionsActivity.class);
        // Uses the shown page's month; only YEAR and MONTH are read from it.
        Calendar temp = getCalendarFromPosition();

        intent.putExtra("YEAR", temp.get(Calendar.YEAR));
        intent.putExtra("MONTH", temp.get(Calendar.MONTH));

        startActivity(intent);
    }

    /**
     * 공유 프리뷰 보기 화면으로 전환
     */
    private void showSharePreview() {

        Intent intent = new Intent(this, SharePreviewDialogActivity.class);
        Calendar temp = getCalendarFromPosition();

        // getSimpleName gives "MonthViewActivity", telling the share screen which view opened it.
        intent.putExtra("CalledActivity", this.getClass().getSimpleName());
        intent.putExtra("YEAR", temp.get(Calendar.YEAR));
        intent.putExtra("MONTH", temp.get(Calendar.MONTH));

        // The share screen's result code comes back through onActivityResult and picks the return
        // animation.
        startActivityForResult(intent, ACTIVITY_REQUEST_SHARE_FROM_MONTH);
    }

    /**
     * 하루 편집 화면으로 전환
     */
    private void showEditHaru() {
        // Disconnects the button until onActivityResult or onResume reattaches it, so a double tap
        // cannot open two editors.
        mImageViewFloatingMenu[1].setOnClickListener(null);

        Intent intent = new Intent(this, EditHaruActivity.class);
        Calendar temp = getCalendarFromPosition();

        intent.putExtra("CalledActivity", this.getClass().getSimpleName());
        intent.putExtra("YEAR", temp.get(Calendar.YEAR));
        intent.putExtra("MONTH", temp.get(Calendar.MONTH));
        intent.putExtra("HaruBasePath", mStrHaruBasePath);

        startActivityForResult(intent, ACTIVITY_REQUEST_EDIT_FROM_MONTH);
    }

    /**
     * 선택된 날짜로 하루보기 화면으로 전환
     *
     * @param year
     * @param month
     * @param day
     */
    public void showSelectedDayView(int year, int month, int day) {

        // The target keeps the current time of day; getDayPosition counts whole local days, so
        // only the date matters.
        Calendar target = Calendar.getInstance();
        target.set(year, month, day);

        int selectedDayPosition = getDayPosition(target);

        Intent intent = new Intent();
        intent.putExtra("SelectedDayPosition", selectedDayPosition);

        DayViewActivity.mStaticDaySaveInstance = false; /* Set first transition because go to DayViewActivity */
        DayViewActivity.mStaticDayFragmentLoadNumber = 0;
        DayViewActivity.mStaticDayFragmentSaveNumber = 0;

        // The day position travels in the SelectedDayPosition extra to the activity that started
        // this one.
        setResult(ACTIVITY_RESULT_MONTH_SELECTED_DAY, intent); /* Set result code for SelectedDay */
        finish();
    }

    /**
     * Calendar를 기준으로 BaseCalendar로부터 DayPosition을 리턴한다.
     *
     * @param to
     *            기준이 되는 날짜의 Calendar
     * @return ViewPager의 Day position
     */
    private int getDayPosition(Calendar to) {

        // Both local times (the zone's offset then) are rounded down to whole days, dates before
        // 1970 included.
        long startDay = HaruUtils.getLocalDay(mBaseCalendar);
        long endDay = HaruUtils.getLocalDay(to);

        // Example: a target ten days after the base date gives endDay - startDay = 10, count 11
        // and a returned position of 10; the base date itself maps to 0.
        int count = (int) (endDay - startDay) + 1; /* Dayposition FOR DAYVIEWPAGER */

        return count - 1; /* Dayposition in DayViewPager */
    }

    /**
     * 현재 보고있는 날짜의 Calendar 객체 리턴. Calendar.month, dayOfMonth는 리턴받을 Calendar에서 따로 get 처리해야함.
     * 해야 하루까지 밀리는 현상이 생기지 않음.
     */
    private Calendar getCalendarFromPosition() {

        // Starting from the first of the base month and adding months avoids day-of-month
        // overflow. Example: with base month index 0 and page 14, the result lands on the first of
        // month index 2 one year later.
        Calendar result = Calendar.getInstance();
        result.set(mBaseCalendar.get(Calendar.YEAR), mBaseCalendar.get(Calendar.MONTH), 1);
        result.add(Calendar.MONTH, mMonthViewPager.getCurrentItem());

        return result;
    }

    /**
     * 선택된 달의 description과 하루 아이콘 경로, 배경 정보를 데이터베이스에서 읽고 배경을 설정한다.
     */
    private void loadDescriptions() {

        // Clearing first means that a month without a row leaves empty descriptions rather than
        // stale ones.
        for (int k = 0; k < HARU_MAX_COUNT; k++)
            mStrHaruDescriptions[k] = "";

        Calendar shownMonth = getCalendarFromPosition();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM");
        String date = dateFormat.format(shownMonth.getTime());

        // The selection becomes date = 'yyyy-MM' for the shown month, matching rows keyed by year
        // and month.
        String selection = "date = '" + date + "'";

        int haru_icon_id = 0;

        // The column order is relied on below: the description columns at indices 0 to 3, then the
        // icon id at 4 and the background id at 5.
        Cursor cursorMonth = getContentResolver().query(HaruContentProvider.CONTENT_URI_MONTH, new String[]{"description1", "description2", "description3", "description4", "haru_icon_id",
                "bg_id"}, selection, null, null);

        if (cursorMonth != null && cursorMonth.getCount() > 0) {
            // Only the first matching row is read. When no row matches, haru_icon_id stays 0 and
            // mBackgroundID keeps its value from the previous load.
            if (cursorMonth.moveToNext()) {
                for (int i = 0; i < HARU_MAX_COUNT; i++) {
                    mStrHaruDescriptions[i] = cursorMonth.getString(i);
                }

                haru_icon_id = cursorMonth.getInt(4);
                mBackgroundID = cursorMonth.getInt(5);
            }
        }
        if (cursorMonth != null)
            cursorMonth.close();

        // The icon row is addressed by appending the id to the icon content URI, so a month with
        // no row queries the id 0.
        final Uri uri = Uri.parse(HaruContentProvider.CONTENT_URI_HARUICON.toString() + "/" + haru_icon_id);

        Cursor cursorHaru = getApplicationContext().getContentResolver().query(uri, new String[]{"haru_icon_maker", "haru_icon_package", "haru_icon_name"}, null, null, null);

        if (cursorHaru != null && cursorHaru.getCount() > 0) {
            if (cursorHaru.moveToNext()) {
                // Joins maker, package and name with underscores, including a trailing one. The
                // fallback below has no trailing underscore.
                mStrHaruBasePath = cursorHaru.getString(0) + "_" + cursorHaru.getString(1) + "_" + cursorHaru.getString(2) + "_";
            }
        } else {
            // Used when the icon query returns null or no rows.
            mStrHaruBasePath = "haru_basic_clover";
        }

        if (cursorHaru != null)
            cursorHaru.close();

        // Unlocks the edit button in onClick; it stays true for the life of the activity.
        mIsQueryComplete = true;

        // Applied after every load, so the background follows the month that was just read.
        setBackground();
    }

    private void setListenerForViews() {

        for (int i = 0; i < 4; i++) {
            // The cast works because mContext is this activity, which implements OnClickListener.
            mImageViewFloatingMenu[i].setOnClickListener((OnClickListener) mContext);
        }

        mImageViewFloatingTitle.setOnClickListener(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Created once per id by the framework; onPrepareDialog fills in the text and buttons
        // every time the dialog is shown.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_EXIT:

                dialog = new Dialog(this, R.style.Theme_SharePreviewDialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                LayoutInflater inflater = LayoutInflater.from(this);
                View dialogView = inflater.inflate(R.layout.layout_alert_dialog, null);

                dialog.setContentView(dialogView);

                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog messageDialog) {

        switch (id) {
            case DIALOG_EXIT:

                TextView title = (TextView) messageDialog.findViewById(R.id.textView_dialog_msg);
                // The padding spaces on each side widen the message inside the dialog layout.
                title.setText("          " + getResources().getString(R.string.exit_dialog_message) + "          ");
                title.setTextColor(Color.parseColor(HARU_BASIC_FONT_COLOR_1ST));

                final Button cancelBtn = (Button) messageDialog.findViewById(R.id.btn_dialog_cancel);
                cancelBtn.setText(getResources().getString(R.string.exit_dialog_cancel));

                final Button okBtn = (Button) messageDialog.findViewById(R.id.btn_dialog_ok);
                okBtn.setText(getResources().getString(R.string.exit_dialog_ok));

                cancelBtn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        messageDialog.dismiss();
                    }
                });

                // OK closes the dialog before finishing, so the dialog is not left attached to a
                // finishing activity.
                okBtn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        messageDialog.dismiss();

                        // The exit result code lets the activity that started this one know that
                        // the user chose to quit.
                        setResult(ACTIVITY_RESULT_MONTH_QUIT); /* Set Result code when app exit */
                        finish();
                    }
                });

                break;
        }
    }

    /**
     * Set background image
     */
    private void setBackground() {

        // Only background ids 0 and 1 set a drawable, both using the first entry of
        // HARU_BG_DRAWABLES; any other id leaves the current background unchanged.
        if (mBackgroundID == 0 || mBackgroundID == 1)
            mLayoutMonthFullBody.setBackgroundResource(getResources().getIdentifier(HARU_BG_DRAWABLES[0], "drawable", mContext.getPackageName()));
    }

}
