/*
 * Shows one month as a calendar preview and shares a picture of it through Facebook, Twitter or an
 * email app. Each onResume starts FetchDatabaseWork, which reads the month's icon set, background,
 * four descriptions and tint colors and builds the grid list in mDayList on a background thread.
 * It then signals handler, which fills the views on the main thread and sets mIsLoaded. The share
 * menu acts only after that. It goes through a data-charges dialog, then to a message dialog or
 * straight to email. Facebook gets PNG bytes from the drawing cache, while Twitter and email get a
 * PNG file written by screenshot.
 */
package com.gc.afirehouse.haru.share;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.flurry.android.FlurryAgent;
import com.gc.afirehouse.haru.CalendarDayCellData;
import com.gc.afirehouse.haru.CommonVariables;
import com.gc.afirehouse.haru.ProgressDialog;
import com.gc.afirehouse.haru.R;
import com.gc.afirehouse.haru.database.HaruContentProvider;
import com.gc.afirehouse.haru.util.HaruUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

/**
 * Implements CommonVariables so that its constants (DAY_COUNT, DAY_MAX, FILE_PATH_MONTH_SHARE,
 * request and result codes, SNS names, colors) can be used without qualification.
 */
public class SharePreviewDialogActivity extends FragmentActivity implements CommonVariables {

    private final String TAG                = "SharePreviewDialogActivity";
    /**
     * Dialog ids passed to showDialog; both onCreateDialog and onPrepareDialog switch on them.
     */
    private final int DIALOG_FACEBOOK_MESSAGE = 0;
    private final int DIALOG_TWITTER_MESSAGE = 1;
    private final int DIALOG_EXTRA_CHARGES = 9000;

    /**
     * Receives every lifecycle call this activity gets (create, resume, pause, destroy, save
     * state, activity result) so the Facebook session follows the activity.
     */
    private UiLifecycleHelper   mUiHelper;
    private ProgressDialog      mProgressDialog;

    private LinearLayout        mLayoutCalendarShare;
    private LinearLayout        mLLayoutCalendarDayNames;

    /**
     * Path of the last PNG written by screenshot, read by showTwitterOAuth and cleared once the
     * Twitter result has deleted that file.
     */
    private String              mStrFilePath            = "";

    /**
     * Taken from the "CalledActivity" extra and used by onBackPressed to choose the result code.
     */
    private String              mCalledActivityName     = "";

    // FaceBook related..
    private static final List<String> FACEBOOK_PERMISSIONS = Arrays.asList("publish_stream");
    /**
     * Given both to the lifecycle helper and to each session open, so every session state change
     * reaches the code that posts the photo.
     */
    private Session.StatusCallback mFacebookStatusCallback = new FacebookSessionStatusCallback();
    private Request.Callback mFacebookRequestCallback = new FacebookRequestCallback();

    private TextView            mTextViewCalendarTitle;

    /**
     * Background id from the month row, read by setBackground.
     */
    private int                 mBackgroundID;

    /**
     * Month being previewed, set once in onCreate from the intent extras.
     */
    private Calendar            mMainCalendar           = Calendar.getInstance();
    /**
     * Holds the first day of the month before mMainCalendar, refreshed by getCalendar to count the
     * leading days.
     */
    private Calendar            mPrevCalendar           = Calendar.getInstance();
    private String              mStrYear                = "";
    private String              mStrMonth               = "";
    /**
     * The per-cell view arrays share their index with mDayList, so grid position i shows
     * mDayList.get(i).
     */
    private TextView[]          mTextViewCalendarDayNames   = new TextView[DAY_COUNT];
    private LinearLayout[]      mLayoutDayCell              = new LinearLayout[DAY_MAX];
    private ImageView[]         mImageViewHaruIcon          = new ImageView[DAY_MAX];
    private TextView[]          mTextViewDayCell            = new TextView[DAY_MAX];
    private ArrayList<CalendarDayCellData> mDayList         = new ArrayList<CalendarDayCellData>();

    /**
     * Four description slots; index i matches database columns description(i+1) and
     * tint_color(i+1) and the drawable suffix _thumb_i.
     */
    private TextView[]          mTextViewDescription        = new TextView[4];
    private String[]            mStrHaruDescriptions        = new String[4];
    private String[]            mStrTintColors              = new String[4];

    private String              mStrHaruBasePath            = "";

    /**
     * False from onResume until handler has filled the views, so share menu items are ignored
     * while the data loads.
     */
    private boolean             mIsLoaded;
    /**
     * Message typed in the SNS dialog, read later by the Facebook status callback and passed to
     * the Twitter activity.
     */
    private String              mStrSnsMessage              = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The helper is created and given the saved state before the layout, so the session is
        // restored with the status callback attached.
        mUiHelper = new UiLifecycleHelper(this, mFacebookStatusCallback);
        mUiHelper.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_share_preview);

        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

        Intent intent = getIntent();
        mCalledActivityName = intent.getStringExtra("CalledActivity");
        mProgressDialog = new ProgressDialog(this);

        initViews();

        // Calendar months are zero-based, so MONTH is taken in that form; missing extras give year
        // 0, month 0 and day 1.
        mMainCalendar.set(intent.getIntExtra("YEAR", 0), intent.getIntExtra("MONTH", 0), intent.getIntExtra("DAY", 1));

        // The analytics session opened here is closed in onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.onPageView();

    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.activity_share_menu, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // The && short-circuits, so while data is loading the network is not checked and no
        // connectivity toast appears.
        if ( mIsLoaded && canUseDataNetwork() ) {

            Bundle bundle = new Bundle();
            if(itemId == R.id.menu_share_facebook) {
                bundle.putString("shareName", SNS_NAME_FACEBOOK);
            } else if(itemId == R.id.menu_share_twitter) {
                bundle.putString("shareName", SNS_NAME_TWITTER);
            } else if (itemId == R.id.menu_share_email) {
                // An empty shareName selects the email branch in the charges dialog's OK handler.
                bundle.putString("shareName", "");
            }
            // Every share choice first shows the data-charges warning, carrying the chosen target
            // in the bundle.
            showDialog(DIALOG_EXTRA_CHARGES, bundle);
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onResume() {

        super.onResume();

        // Reset on each resume because FetchDatabaseWork below reloads everything and sets it
        // again when done.
        mIsLoaded = false;

        // Trigger the session state change if the session is open/closed.
        Session session = Session.getActiveSession();
        // Passes the current session state to onSessionStateChange, which only logs it.
        if (session != null &&
                (session.isOpened()  || session.isClosed()) ) {
            onSessionStateChange(session, session.getState(), null);
        }
        mUiHelper.onResume();
        // The data reloads on every resume; doInBackground ignores its argument.
        new FetchDatabaseWork().execute("");

    }

    @Override
    public void onBackPressed() {

        // The result code tells the calling screen where the user came from. Both branches finish,
        // and super.onBackPressed also finishes for other callers, with no result set.
        if(mCalledActivityName.equals("DayViewActivity")) {
            Intent intent = new Intent();
            setResult(ACTIVITY_RESULT_SHARE_TO_DAY, intent);
            finish();
        } else if(mCalledActivityName.equals("MonthViewActivity")) {
            Intent intent = new Intent();
            setResult(ACTIVITY_RESULT_SHARE_TO_MONTH, intent);
            finish();
        }

        super.onBackPressed();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Forwarded to the helper and the session so Facebook login and permission flows started
        // here can complete.
        mUiHelper.onActivityResult(requestCode, resultCode, data);
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);

        // The Twitter activity returns the path it was given, and the temporary screenshot is
        // deleted. mStrFilePath is cleared only when the file existed.
        if(requestCode == ACTIVITY_REQUEST_SHARE_TWITTER && resultCode == ACTIVITY_RESULT_SHARE_TWITTER ) {
            File f = new File(data.getStringExtra("filePath"));
            if(f.exists()) {
                if(!f.delete()) {
                    Log.e(TAG, "ACTIVITY_RESULT_SHARE_TWITTER, Cannot delete file!");
                }
                mStrFilePath = "";
            } else {
                Log.e(TAG, "ACTIVITY_RESULT_SHARE_TWITTER, File not found!");
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        mUiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mUiHelper.onDestroy();
        // Clears the cached Facebook token whenever the activity is destroyed, so a later share
        // starts from a new login.
        Session.getActiveSession().closeAndClearTokenInformation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores session state in outState so mUiHelper.onCreate can restore it on recreation.
        mUiHelper.onSaveInstanceState(outState);
    }

    /**
     * Looks views up by generated names such as "layout_day_cell_" + i, so the layout must define
     * DAY_COUNT day names, DAY_MAX cells of each kind and four description views. A missing id
     * gives null, and the next setPadding or setVisibility call throws.
     */
    private void initViews() {

        mLayoutCalendarShare = (LinearLayout)findViewById(R.id.layout_share_preview_activity);

        mLLayoutCalendarDayNames = (LinearLayout)findViewById(R.id.layout_calendar_day_names);
        // Hidden until handler has data to show.
        mLLayoutCalendarDayNames.setVisibility(View.GONE);

        mTextViewCalendarTitle = (TextView)findViewById(R.id.textView_month_title);

        mStrYear = getResources().getString(R.string.suffix_year);
        mStrMonth = getResources().getString(R.string.suffix_month);

        for (int i = 0; i < DAY_COUNT; i++) {
            mTextViewCalendarDayNames[i] = (TextView)findViewById(getResources().getIdentifier("textView_calendar_day_" + i, "id", this.getPackageName()));
        }

        for (int i = 0; i < DAY_MAX; i++) {

            mLayoutDayCell[i] = (LinearLayout)findViewById(getResources().getIdentifier("layout_day_cell_" + i, "id", this.getPackageName()));
            mLayoutDayCell[i].setPadding(PADDING_SIZE_MONTH_CELL, PADDING_SIZE_MONTH_CELL, PADDING_SIZE_MONTH_CELL, PADDING_SIZE_MONTH_CELL);

            mImageViewHaruIcon[i] = (ImageView)findViewById(getResources().getIdentifier("imageView_haru_icon_" + i, "id", this.getPackageName()));
            // Icons start hidden; initCalendarViews shows them only for cells inside the month.
            mImageViewHaruIcon[i].setVisibility(View.GONE);

            mTextViewDayCell[i] = (TextView)findViewById(getResources().getIdentifier("textView_day_number_" + i, "id", this.getPackageName()));

        }

        for(int i = 0; i < 4; i++) {
            mTextViewDescription[i] = (TextView)findViewById(getResources().getIdentifier("textView_share_description_"+i, "id", this.getPackageName()));
        }

    }
    /**
     * Writes the view's drawing cache as a PNG to a file under FILE_PATH_MONTH_SHARE named by the
     * current time to the second. It returns the path and also stores it in mStrFilePath. When
     * compression fails or an IOException is caught, no path is set; an exception from closing the
     * stream propagates to the caller.
     */
    private String screenshot(View view) throws Exception {

        view.setDrawingCacheEnabled(true);
        Bitmap captureView = view.getDrawingCache();

        // make string from current date and time
        Calendar now = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String fileName = "haru_month_"+formatter.format(now.getTime())+".png";

        String path = "";
        OutputStream outStream = null;

        try {

            // create directory if not exists
            File dir = new File( FILE_PATH_MONTH_SHARE );
            if(!dir.exists()) {
                dir.mkdirs();
            }

            File f = new File(FILE_PATH_MONTH_SHARE, fileName);
            f.createNewFile();

            outStream = new FileOutputStream(f);
            // The cached bitmap belongs to the view's drawing cache, so it must be fully
            // compressed before the finally block disables the cache.
            boolean isSucceeded = captureView.compress(Bitmap.CompressFormat.PNG, 100, outStream);

            if(isSucceeded) {
                path = FILE_PATH_MONTH_SHARE + fileName;
            }

        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            view.setDrawingCacheEnabled(false);
            if (outStream != null) {
                outStream.close();
            }
        }

        mStrFilePath = path;

        return path;

    }

    /**
     * Captures the share layout like screenshot but keeps the PNG in memory for the Facebook
     * upload. The cache is disabled only after compress has finished reading the bitmap.
     */
    private byte[] makeCalendarShareImageByteArray() {

        mLayoutCalendarShare.setDrawingCacheEnabled(true);
        Bitmap captureView = mLayoutCalendarShare.getDrawingCache();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        captureView.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] bMapArray= baos.toByteArray();
        if (baos != null) {
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        mLayoutCalendarShare.setDrawingCacheEnabled(false);

        return bMapArray;

    }

    /**
     * Opens or reopens the Facebook session with the status callback, and asks for publish
     * permission when the session lacks it. The upload itself happens in
     * FacebookSessionStatusCallback once publish_stream is granted.
     */
    private void getFacebookSession() {

        Session session = Session.getActiveSession();
        // A session neither opened nor closed and without permissions gets a read login. Any other
        // session goes through openActiveSession with login UI allowed.
        if (!session.isOpened() && !session.isClosed() && session.getPermissions().size() <= 0) {
            session.openForRead(new Session.OpenRequest(this).setCallback(mFacebookStatusCallback));
        }
        else {
            Session.openActiveSession(this, true, mFacebookStatusCallback);
        }

        // Publish permission is requested only once the session holds some permissions; the grant
        // arrives later through the status callback.
        if(session.getPermissions().size() > 0) {
            List<String> permissions = session.getPermissions();
            if (!isSubsetOf(FACEBOOK_PERMISSIONS, permissions)) {
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, FACEBOOK_PERMISSIONS);
                session.requestNewPublishPermissions(newPermissionsRequest);
            }
        }

    }

    /**
     * Returns true when every element of subset is in superset, checked with contains; an empty
     * subset gives true.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {

        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;

    }

    /**
     * Only logs login and logout; the photo upload is driven by FacebookSessionStatusCallback
     * instead.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {

        if (state.isOpened()) {
            Log.i(TAG, "Logged in...");
        } else if (state.isClosed()) {
            Log.i(TAG, "Logged out...");
        }

    }

    /**
     * Saves a screenshot of the preview and hands it to any app that handles ACTION_SEND, with a
     * fixed subject and body.
     */
    private void sendEmailWithShareView() {

        FlurryAgent.logEvent("Share-email");

        String filePath = "";
        try {

            filePath = screenshot(mLayoutCalendarShare);

        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // One existence check covers both a thrown exception and a screenshot that wrote no file.
        File f = new File(filePath);
        if (!f.exists()) {
            showToast("There is something wrong.");
        } else {
            Uri fileUri = Uri.fromFile(f);

            Intent it = new Intent(Intent.ACTION_SEND);
            it.setType("plain/text");

            // A single empty recipient leaves the address for the user to fill in.
            String[] tos = { "" };

            it.putExtra(Intent.EXTRA_EMAIL, tos);
            it.putExtra(Intent.EXTRA_SUBJECT, "Wonderful Haru!!!");
            it.putExtra(Intent.EXTRA_TEXT, "See the attachment.");
            it.putExtra(Intent.EXTRA_STREAM, fileUri);

            startActivityForResult(it, ACTIVITY_REQUEST_SHARE_EMAIL);
        }

    }

    /**
     * Returns true when Wi-Fi or mobile data is connected. Otherwise it shows the internet warning
     * toast and returns false.
     */
    private boolean canUseDataNetwork() {

        boolean ret = false;

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isWifiConn = ni != null && ni.isConnected();
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isMobileConn = mobileInfo != null && mobileInfo.isConnected();

        if (isWifiConn || isMobileConn) {
            ret = true;
        } else {
            showToast(getResources().getString(R.string.internet_connection_warning));
        }

        return ret;

    }

    /**
     * Uses the application context so the toast does not hold this activity.
     */
    private void showToast(String content) {
        Toast toast = Toast.makeText(getApplicationContext(), content, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Saves a screenshot and opens the Twitter web-view activity with the file path and message.
     * If no path was stored, nothing starts, and exceptions are only printed.
     */
    private void showTwitterOAuth() {

        try {

            // screenshot() stores the saved file path in mStrFilePath
            screenshot(mLayoutCalendarShare);

            if (mStrFilePath != null && !mStrFilePath.equals("")) {

                Intent intent = new Intent(SharePreviewDialogActivity.this, TwitterOAuthWebViewActivity.class);
                intent.putExtra("filePath", mStrFilePath);
                intent.putExtra("snsMessage", mStrSnsMessage);
                startActivityForResult(intent, ACTIVITY_REQUEST_SHARE_TWITTER);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the title as year, year suffix, two spaces, month and month suffix. Calendar.MONTH is
     * zero-based, so month index 0 shows as 1.
     */
    private void setThisYearAndMonth() {
        String calendarTitle = mMainCalendar.get(Calendar.YEAR) + "";
        calendarTitle += (mStrYear);
        calendarTitle += ("  " + (mMainCalendar.get(Calendar.MONTH) + 1));
        calendarTitle += (mStrMonth);
        mTextViewCalendarTitle.setText(calendarTitle);
    }

    /**
     * Moves to day 1 before going back one month, so the result is the first day of the previous
     * month. For example, a date in month index 0 gives day 1 of month index 11 of the year
     * before.
     */
    private Calendar getPrevMonth(Calendar calendar) {

        Calendar prevCalendar = Calendar.getInstance();
        prevCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1);
        prevCalendar.add(Calendar.MONTH, -1);

        return prevCalendar;

    }

    /**
     * Fills mDayList with exactly DAY_MAX cells: trailing days of the previous month, every day of
     * this month with its stored value, then leading days of the next month. The weekday of the
     * date held in cal sets how many previous-month cells come first.
     */
    private void getCalendar(Calendar cal) {

        mPrevCalendar = getPrevMonth(cal);
        mDayList.clear();

        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);                      // 1일 요일 구하기 (1: 일요일, 2: 월요일, ... 7: 토요일)
        int thisMonthLastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH); // 이 달의 마지막 날

        // 저번달의 시작 요일 구하기
        int lastMonthStartDay = mPrevCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        /*
         * 1일이 일요일일 경우 당월에서 전월의 날짜를 구할 필요가 없음.
         * 그러나 1일이 일요일이 아니라면 ex) 수요일(4) 즉, 1일~3일까지는 전월의 마지막 달의
         * 날들의 셋팅이 필요함!
         */
        lastMonthStartDay -= (dayOfWeek - 1) - 1;

        // Used only to flag the cell whose number equals today's day of month.
        Calendar today = Calendar.getInstance();

        // Runs dayOfWeek - 1 times. Example: dayOfWeek 4 and a 30-day previous month give
        // lastMonthStartDay 30 - 2 = 28, so the cells read 28, 29, 30. With dayOfWeek 1 the loop
        // does not run.
        for ( int i = 0; i < (dayOfWeek - 1); i++ ) {
            int date = lastMonthStartDay + i;

            CalendarDayCellData day = new CalendarDayCellData();
            day.setDay(date);
            day.setInMonth(false);
            day.setToday(false);
            mDayList.add(day);

        }

        /* 이번달 셋팅 */
        for ( int i = 1; i <= thisMonthLastDay; i++ ) {

            CalendarDayCellData day = new CalendarDayCellData();
            day.setDay(i);
            day.setInMonth(true);

            /* 오늘 날짜 여부 셋팅 - CASE 이번 달에만 해당이 된다. */
            if ( i == today.get(Calendar.DAY_OF_MONTH) ) {
                day.setToday(true);
            } else {
                day.setToday(false);
            }

            // Each in-month cell carries the icon set name, which initCalendarViews passes to
            // makeOverlayedThumbImage.
            day.setHaruBasePath(mStrHaruBasePath);

            // One content-provider query per day, which is why getCalendar runs inside
            // FetchDatabaseWork.
            day.setHaruValue(getHaruValueFromDB(cal, i));

            mDayList.add(day);

        }

        // Runs DAY_MAX - (thisMonthLastDay + dayOfWeek - 1) times, bringing the list to DAY_MAX.
        // Example: 3 leading days and 31 month days fill 34 cells, so next-month days 1 to DAY_MAX
        // - 34 follow.
        for ( int i = 1; i < (DAY_MAX - (thisMonthLastDay + dayOfWeek - 1) + 1); i++ ) {

            CalendarDayCellData day = new CalendarDayCellData();
            day.setDay(i);
            day.setInMonth(false);
            day.setToday(false);
            mDayList.add(day);

        }

    }

    /**
     * Walks mDayList row by row (size / DAY_COUNT rows). In-month cells get their number and icon;
     * other cells keep no number and the icon hidden in initViews. It then hides the fifth and
     * sixth week rows when the month ends before them.
     */
    private void initCalendarViews() {

        // start initialization from main cell
        int listIndex = 0;
        int maxLine = mDayList.size() / DAY_COUNT;
        int lastDay = 0;
        for( int i = 0; i < maxLine; i++ ) {
            for ( int j = 0; j < DAY_COUNT; j++ ) {

                CalendarDayCellData day = mDayList.get(listIndex);

                if(day.isInMonth()) {
                    mTextViewDayCell[listIndex].setText("" + day.getDay());
                    mTextViewDayCell[listIndex].setGravity(Gravity.LEFT | Gravity.TOP);
                    mImageViewHaruIcon[listIndex].setVisibility(View.VISIBLE);
                    // The icon may be null when the set lacks its drawables, which leaves the
                    // ImageView empty.
                    mImageViewHaruIcon[listIndex].setImageBitmap(makeOverlayedThumbImage(mDayList.get(listIndex).getHaruValueBooleanArray(), mDayList.get(listIndex).getHaruBasePath()));

                    Calendar today = Calendar.getInstance();
                    if ( day.getDay() == today.get(Calendar.DAY_OF_MONTH) &&
                            mMainCalendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                            mMainCalendar.get(Calendar.MONTH) == today.get(Calendar.MONTH) ) {

                    }
                    // Ends as the grid index of the last in-month day, which decides the rows
                    // hidden below.
                    lastDay = listIndex;
                }
                listIndex++;

            }

        }

        LinearLayout week5 = (LinearLayout)findViewById(R.id.layout_week5);
        LinearLayout week6 = (LinearLayout)findViewById(R.id.layout_week6);

        // lastDay is a zero-based grid index. Example: dayOfWeek 1 and a 28-day month put the last
        // day at index 27, so the rows are hidden when DAY_COUNT * 4 is greater than 27.
        if(lastDay < (DAY_COUNT*4))
        {
            week5.setVisibility(View.GONE);
            week6.setVisibility(View.GONE);
        }
        else if(lastDay < (DAY_COUNT*5))
        {
            week6.setVisibility(View.GONE);
        }

    }

    /**
     * Draws the frame drawable, then each of the four part drawables whose flag is set and whose
     * slot has a description, tinted where allowed, onto a bitmap the size of the frame. It
     * returns null when a needed drawable name cannot be resolved.
     */
    private Bitmap makeOverlayedThumbImage(boolean[] boolArray, String haruPath) {

        Bitmap[] thumbBitmaps = new Bitmap[5];
        int[] arrResources = new int[5];
        for(int i = 0; i < 4; i++)
            arrResources[i] = getResources().getIdentifier(haruPath+"_thumb_"+i, "drawable", getPackageName());
        arrResources[4] = getResources().getIdentifier(haruPath+"_thumb_frame", "drawable", getPackageName());

        // getIdentifier returns 0 for an unknown name, and that bails out before getDrawable would
        // throw.
        if(arrResources[0] == 0 || arrResources[1] == 0 || arrResources[2] == 0
                || arrResources[3] == 0 || arrResources[0] == 0)
            return null;

        for(int i = 0; i < 5; i++) {
            thumbBitmaps[i] = ((BitmapDrawable)getResources().getDrawable(arrResources[i])).getBitmap();
        }

        Bitmap resultBmp = Bitmap.createBitmap(thumbBitmaps[4].getWidth(), thumbBitmaps[4].getHeight(), thumbBitmaps[4].getConfig());
        Canvas canvas = new Canvas(resultBmp);

        canvas.drawBitmap(thumbBitmaps[4], 0, 0, null);
        for(int i = 0; i < 4; i++) {
            // A part shows only when the day's flag is on and the month row gave that slot a
            // non-empty description.
            if(boolArray[i] && mStrHaruDescriptions[i] != null && !mStrHaruDescriptions[i].equals("")) {

                // Parts are drawn untinted when the set does not support tints or the slot color
                // is missing, empty or "#FFFFFF".
                if ( !HaruUtils.isAvailableTintColor(mStrHaruBasePath)||
                         mStrTintColors[i] == null || mStrTintColors[i].equals("") ||
                        mStrTintColors[i].equals("#FFFFFF") ) {
                    canvas.drawBitmap(thumbBitmaps[i], 0, 0, null);
                } else {
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    // LightingColorFilter with multiply 0 and add color replaces each pixel's RGB
                    // with the tint and keeps its alpha, so the part's shape is filled with one
                    // flat color.
                    paint.setColorFilter(new LightingColorFilter(0x000000, Color.parseColor(mStrTintColors[i])));
                    canvas.drawBitmap(thumbBitmaps[i], 0, 0, paint);
                }

            }
        }

        return resultBmp;

    }

    /**
     * Builds one icon per description slot the same way as the day icons, but always draws all
     * four parts. It then sets each icon beside its description text, with the default store text
     * when the slot is empty.
     */
    private void setDescriptionsContents() {

        Bitmap[] haruBitmap = new Bitmap[5];
        Drawable[] haruDrawables = new Drawable[4];

        for(int i = 0; i < 4; i++) {
            // There is no zero-id check here, so the base path must resolve to all five drawables
            // or getDrawable throws.
            haruBitmap[i] = ((BitmapDrawable)getResources().getDrawable(getResources().getIdentifier(mStrHaruBasePath + "_thumb_" + i, "drawable", getPackageName()))).getBitmap();
        }
        haruBitmap[4] = ((BitmapDrawable)getResources().getDrawable(getResources().getIdentifier(mStrHaruBasePath + "_thumb_frame", "drawable", getPackageName()))).getBitmap();

        for(int i = 0; i < 4; i++) {

            Bitmap resultBmp = Bitmap.createBitmap(haruBitmap[4].getWidth(), haruBitmap[4].getHeight(), haruBitmap[4].getConfig());
            Canvas canvas = new Canvas(resultBmp);

            canvas.drawBitmap(haruBitmap[4], 0, 0, null);

            if( !HaruUtils.isAvailableTintColor(mStrHaruBasePath)
                    || mStrTintColors[i] == null || mStrTintColors[i].equals("") ||
                            mStrTintColors[i].equals("#FFFFFF")) {
                canvas.drawBitmap(haruBitmap[i], 0, 0, null);
            } else {
                Log.e(TAG, mStrTintColors[i]);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColorFilter(new LightingColorFilter(0x000000, Color.parseColor(mStrTintColors[i])));
                canvas.drawBitmap(haruBitmap[i], 0, 0, paint);
            }

            haruDrawables[i] =  new BitmapDrawable(resultBmp);
            // setCompoundDrawables uses the drawable's own bounds, so a square of the preview icon
            // size is set here.
            haruDrawables[i].setBounds(new Rect(0, 0, getResources().getDimensionPixelSize(R.dimen.size_share_preview_desc_icon), getResources().getDimensionPixelSize(R.dimen.size_share_preview_desc_icon)));

        }

        for(int i = 0; i < 4; i++) {
            mTextViewDescription[i].setCompoundDrawables(haruDrawables[i], null, null, null);
            mTextViewDescription[i].setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.common_4_dip));
            mTextViewDescription[i].setText(mStrHaruDescriptions[i] != null && !mStrHaruDescriptions[i].equals("") ? mStrHaruDescriptions[i] : getResources().getString(R.string.store_auto_description));
        }


    }

    /**
     * Reads the month row keyed by "yyyy-MM" and stores its background id, descriptions and tint
     * colors in fields. It then reads the icon row it names and returns maker_package_name as the
     * drawable base path. For a paid set whose purchase row matches the check below, it falls back
     * to "haru_basic_clover".
     */
    private String getHaruBasePathFromDB(Calendar c) {

        String haruBasePath = "";
        int haruId = 1;
        int purchaseId = 1;

        // selection to get data from haru month table
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM");
        String date = s.format(c.getTime());
        String selection = "date" + " = '" + date + "'";
        Cursor cursorMonth = getContentResolver().query(HaruContentProvider.CONTENT_URI_MONTH, new String[]{"haru_icon_id",
                "bg_id", "description1",
                "description2", "description3",
                "description4", "tint_color1",
                "tint_color2", "tint_color3",
                "tint_color4"}, selection, null, null);
        if(cursorMonth == null || (cursorMonth!= null && cursorMonth.getCount() <= 0)) {

        } else {
            if(cursorMonth.moveToNext()) {
                // Column order follows the projection: 0 icon id, 1 background id, 2 to 5
                // descriptions, 6 to 9 tint colors.
                haruId = cursorMonth.getInt(0);

                mBackgroundID = cursorMonth.getInt(1);

                for(int i = 0 ; i < 4; i++){
                    // Null columns leave the slot unchanged, so values from an earlier load stay
                    // in place.
                    if(cursorMonth.getString(i+2) != null) {
                        mStrHaruDescriptions[i] = cursorMonth.getString(i+2);
                    }
                    if(cursorMonth.getString(i+6) != null) {
                        mStrTintColors[i] = cursorMonth.getString(i+6);
                    }
                }
            }
        }
        if(cursorMonth != null) cursorMonth.close();

        // select from haru icons table
        Uri uri = Uri.parse(HaruContentProvider.CONTENT_URI_HARUICON.toString() + "/" + haruId);
        Cursor cursorHaru = getContentResolver().query(uri, new String[]{"haru_icon_maker",
                "haru_icon_package", "haru_icon_name",
                "purchase_id"}, null, null, null);
        if(cursorHaru == null || (cursorHaru != null && cursorHaru.getCount() <= 0)) {
            haruBasePath = "haru_basic_clover";
        } else {
            if(cursorHaru.moveToNext()) {
                // Joins three columns with underscores; for example, "a", "b" and "c" give
                // "a_b_c", the prefix of the drawable names.
                haruBasePath = cursorHaru.getString(0) + "_" + cursorHaru.getString(1) + "_" + cursorHaru.getString(2);
                purchaseId = cursorHaru.getInt(3);
            }
        }
        if(cursorHaru != null) cursorHaru.close();

        // Free packages skip the purchase query.
        if(!HaruUtils.isFreePackage(haruBasePath)) {
            // selection to get purchased value
            Uri pUri = Uri.parse(HaruContentProvider.CONTENT_URI_PURCHASE.toString() + "/" + purchaseId);
            Cursor cursorPurchase = getApplicationContext().getContentResolver().query(pUri, new String[]{"is_free",
                    "order_id", "purchase_state"}, null, null, null);
            if(cursorPurchase != null && cursorPurchase.getCount() > 0 ) {
                if(cursorPurchase.moveToNext()) {
                    // The path falls back to the basic set only when is_free is -1, order_id is
                    // empty and purchase_state is non-zero, all at once.
                    if( cursorPurchase.getInt(0) == -1 && cursorPurchase.getString(1).equals("") && cursorPurchase.getInt(2) != 0 ) {
                        haruBasePath = "haru_basic_clover";
                    }
                }
            }
            if(cursorPurchase != null) {
                cursorPurchase.close();
            }
        }

        return haruBasePath;

    }

    /**
     * Returns the haru_value stored for the date built from cal's year and month and the given
     * day, or 0 when there is no row. The value is kept on the cell and later read through
     * getHaruValueBooleanArray.
     */
    private int getHaruValueFromDB(Calendar c, int day) {

        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
        Calendar dayCalendar = Calendar.getInstance();
        dayCalendar.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), day);
        String date = s.format(dayCalendar.getTime());

        int haruValue = 0;
        String selection = "date" + " = '" + date + "'";
        Cursor cursor = getContentResolver().query(HaruContentProvider.CONTENT_URI_DAY, new String[]{"haru_value"}, selection, null, null);
        if(cursor == null || (cursor != null && cursor.getCount() <= 0)) {

        } else {
            if(cursor.moveToNext()) {
                haruValue = cursor.getInt(0);
            }
        }

        if(cursor != null)
            cursor.close();

        return haruValue;

    }

    /**
     * Applies the fixed first color to the title and the second color to day names, day numbers
     * and descriptions.
     */
    private void setTitleColorBase() {

        mTextViewCalendarTitle.setTextColor(Color.parseColor(HARU_BASIC_FONT_COLOR_1ST));

        for(int i = 0; i < DAY_COUNT; i++)
            mTextViewCalendarDayNames[i].setTextColor(Color.parseColor(HARU_BASIC_FONT_COLOR_2ND));

        for(int i = 0; i < DAY_MAX; i++)
            mTextViewDayCell[i].setTextColor(Color.parseColor(HARU_BASIC_FONT_COLOR_2ND));

        for(int i = 0; i < 4; i++)
            mTextViewDescription[i].setTextColor(Color.parseColor(HARU_BASIC_FONT_COLOR_2ND));

    }

    /**
     * With managed dialogs this runs once per id and the dialog is reused, so listeners are bound
     * in onPrepareDialog. Both SNS ids share one layout.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {

        Dialog dialog = new Dialog(this, R.style.Theme_SharePreviewDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(this);

        switch (id) {
            case DIALOG_FACEBOOK_MESSAGE:
            case DIALOG_TWITTER_MESSAGE: {
                View dialogView = inflater.inflate(R.layout.activity_dialog_sns_message, null);
                dialog.setContentView(dialogView);
                break;
            }

            case DIALOG_EXTRA_CHARGES: {
                View dialogView = inflater.inflate(R.layout.layout_alert_dialog, null);
                dialog.setContentView(dialogView);
                break;
            }

            default:
                break;
        }

        return dialog;

    }

    /**
     * Runs before every showing with the bundle given to showDialog, so each rebinding captures
     * the current shareName. Every showDialog call here passes a bundle.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog messageDialog, Bundle bundle) {

        final String shareName = bundle.getString("shareName");

        switch (id) {

            case DIALOG_FACEBOOK_MESSAGE: {

                TextView textViewDialog = (TextView)messageDialog.findViewById(R.id.textView_sns_title);
                Button btnDialogCancel = (Button)messageDialog.findViewById(R.id.btn_sns_cancel);
                Button btnDialogOK = (Button)messageDialog.findViewById(R.id.btn_sns_ok);
                final EditText snsEditText = (EditText)messageDialog.findViewById(R.id.editText_sns_message);

                textViewDialog.setText("Facebook");
                btnDialogCancel.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        mStrSnsMessage = "";
                        snsEditText.setText("");
                        messageDialog.dismiss();
                    }

                });

                btnDialogOK.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        // The trimmed message is saved before dismissing; the Facebook status
                        // callback reads it when posting.
                        mStrSnsMessage = snsEditText.getEditableText().toString().trim();
                        snsEditText.setText("");

                        messageDialog.dismiss();

                        // Upload happens later in FacebookSessionStatusCallback, after login and
                        // permission succeed.
                        getFacebookSession();

                        FlurryAgent.logEvent("Share-facebook");

                    }

                });

                break;

            }

            case DIALOG_TWITTER_MESSAGE: {

                TextView textViewDialog = (TextView)messageDialog.findViewById(R.id.textView_sns_title);
                Button btnDialogCancel = (Button)messageDialog.findViewById(R.id.btn_sns_cancel);
                Button btnDialogOK = (Button)messageDialog.findViewById(R.id.btn_sns_ok);
                final EditText snsEditText = (EditText)messageDialog.findViewById(R.id.editText_sns_message);

                textViewDialog.setText("Twitter");
                btnDialogCancel.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        mStrSnsMessage = "";
                        snsEditText.setText("");
                        messageDialog.dismiss();
                    }

                });

                btnDialogOK.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        mStrSnsMessage = snsEditText.getEditableText().toString().trim();
                        // Keeps at most 110 characters; for example, a 150-character message is
                        // cut to its first 110.
                        if(mStrSnsMessage.length() > 110) {
                            mStrSnsMessage = mStrSnsMessage.substring(0, 110);
                        }

                        snsEditText.setText("");
                        messageDialog.dismiss();
                        // Saves the screenshot and opens the Twitter activity; the file is deleted
                        // in onActivityResult.
                        showTwitterOAuth();
                        FlurryAgent.logEvent("Share-twitter");

                    }

                });

                break;

            }

            case DIALOG_EXTRA_CHARGES: {

                TextView textViewDialog = (TextView)messageDialog.findViewById(R.id.textView_dialog_msg);
                // set description message
                textViewDialog.setText(getResources().getString(R.string.internet_charges_warning));

                Button btnDialogCancel = (Button)messageDialog.findViewById(R.id.btn_dialog_cancel);
                Button btnDialogOK = (Button)messageDialog.findViewById(R.id.btn_dialog_ok);

                btnDialogCancel.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        messageDialog.dismiss();
                    }

                });

                btnDialogOK.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        messageDialog.dismiss();

                        // SNS targets open their message dialog, and any other shareName (the
                        // empty one from the email item) sends the email straight away.
                        if (shareName.equals(SNS_NAME_FACEBOOK)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("shareName", SNS_NAME_FACEBOOK);
                            showDialog(DIALOG_FACEBOOK_MESSAGE, bundle);
                        } else if (shareName.equals(SNS_NAME_TWITTER)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("shareName", SNS_NAME_TWITTER);
                            showDialog(DIALOG_TWITTER_MESSAGE, bundle);
                        }
                        else {
                            sendEmailWithShareView();
                        }

                    }

                });

                break;

            }
            default:
                break;

        }
    }

    /**
     * Only background ids 0 and 1 set the first entry of HARU_BG_DRAWABLES; other ids leave the
     * layout's own background.
     */
    private void setBackground() {

        if(mBackgroundID == 0 || mBackgroundID == 1) {
            mLayoutCalendarShare.setBackgroundResource(getResources().getIdentifier(HARU_BG_DRAWABLES[0], "drawable", this.getPackageName()));
        }

    }

    /**
     * Shows the success toast only when the upload had no error; failures show nothing.
     */
    private class FacebookRequestCallback implements Request.Callback {

        public void onCompleted(Response response) {

            if(response.getError() == null) {
                showToast(getApplicationContext().getResources().getString(R.string.upload_success_msg_facebook));
            }

        }

    }

    /**
     * Runs on every session state change and posts the preview once the session holds
     * publish_stream.
     */
    private class FacebookSessionStatusCallback implements Session.StatusCallback {

        public void call(Session session, SessionState state, Exception exception) {

            List<String> permissions = session.getPermissions();
            if (isSubsetOf(FACEBOOK_PERMISSIONS, permissions)) {

                Bundle postParams = new Bundle();
                // A blank message is replaced by the app's default text.
                if(mStrSnsMessage.trim().equals("")) {
                    postParams.putString("name", getResources().getString(R.string.auto_text_for_twitter));
                } else {
                    postParams.putString("name", mStrSnsMessage);
                }

                postParams.putByteArray("photo", makeCalendarShareImageByteArray());

                // POSTs the photo bytes and caption to the user's photos through the Graph API
                // path "me/photos", reporting to FacebookRequestCallback.
                Request request = new Request(session, "me/photos", postParams, HttpMethod.POST, mFacebookRequestCallback);

                RequestAsyncTask task = new RequestAsyncTask(request);
                task.execute();

            }

        }

    }

    /**
     * Loads the month's data away from the main thread; the views are touched only afterwards in
     * handler.
     */
    private class FetchDatabaseWork extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {

            // Runs on the main thread before the background work, so the progress dialog covers
            // the whole load.
            mProgressDialog.show();

        }

        @Override
        protected Boolean doInBackground(String... args) {

            Boolean result = true;
            try{
                Log.d("FetchDatabaseWork", "doInBackground");

                // Fields written here (base path, day list, background id, descriptions, tints)
                // are read by handler only after this method returns.
                mStrHaruBasePath = getHaruBasePathFromDB(mMainCalendar);

                if(mStrHaruBasePath == null || mStrHaruBasePath.equals("")) {
                    mStrHaruBasePath = "haru_basic_clover";
                }

                getCalendar(mMainCalendar);

            } catch (Exception e) {
                Log.e(TAG, "FetchDatabaseWork Error", e);
                result = false;
            }

            return result;

        }

        @Override
        protected void onPostExecute(Boolean bool) {

            // handler is signalled whether or not the background work succeeded.
            handler.sendMessage(handler.obtainMessage());

        }


    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may touch views.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {

            mLLayoutCalendarDayNames.setVisibility(View.VISIBLE);
            setThisYearAndMonth();

            initCalendarViews();
            setDescriptionsContents();

            setTitleColorBase();

            setBackground();
            // Set only after every view is filled, which opens the share menu.
            mIsLoaded = true;
            mProgressDialog.dismiss();

        }

    };

}
