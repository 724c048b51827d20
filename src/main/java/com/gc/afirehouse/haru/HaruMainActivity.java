/*
 * Seeds the app's content provider on first launch, then hands off to the day view. onCreate shows
 * a full-screen progress dialog and starts FetchInitialDB, which reads the settings row off the
 * main thread. If the first_database flag there is 0, it inserts the initial purchase, icon,
 * background and settings rows; if it is 1, it adds the nineglory koreanpattern icons when they
 * are absent. On success, handler dismisses the dialog and starts DayViewActivity for a result; on
 * failure, the activity finishes. This activity also finishes when the day view returns
 * ACTIVITY_RESULT_MAIN_QUIT, and it resets two stored page positions and runs a Flurry session.
 */
package com.gc.afirehouse.haru;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Window;

import com.flurry.android.FlurryAgent;
import com.gc.afirehouse.haru.database.HaruContentProvider;
import com.gc.afirehouse.haru.day.DayViewActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HaruMainActivity extends FragmentActivity implements CommonVariables {

    private final String TAG = "MainActivity";

    /**
     * Created in onCreate, shown by FetchInitialDB.onPreExecute, and dismissed either by handler
     * or by the failure branch of onPostExecute.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Built in a field initializer while the activity is constructed on the main thread, so it is
     * bound to the main looper and handleMessage runs there. It only receives the message that
     * FetchInitialDB sends after success, so mProgressDialog is already set by then.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            mProgressDialog.dismiss();
            Intent intent = new Intent(getApplicationContext(), DayViewActivity.class);
            // Started for a result so that onActivityResult can see the quit code and close this
            // activity as well.
            startActivityForResult(intent, ACTIVITY_REQUEST_MAIN);

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws, so this line
        // has to stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        // Must exist before execute, because AsyncTask runs onPreExecute synchronously on the
        // calling thread, and that method calls mProgressDialog.show().
        mProgressDialog = new ProgressDialog(this);
        // The empty-string argument is ignored by doInBackground. onPostExecute is posted to the
        // main looper, so it cannot run until onCreate returns, which means initPreferences below
        // has always finished before DayViewActivity starts.
        new FetchInitialDB().execute("");

        // reset the last page positions of the day and month views
        initPreferences();


        // 1000 * 60 * 30 = 1,800,000 ms, which is 30 minutes, passed as Flurry's
        // session-continuation window.
        FlurryAgent.setContinueSessionMillis(1000 * 60 * 30);
        // Opens a Flurry session tied to this activity; onStop closes it with onEndSession.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.onPageView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Writes -1 to both keys in the private preferences file named after the package. commit is
     * synchronous, so the values are stored before onCreate continues; its boolean result is
     * ignored.
     */
    private void initPreferences() {
        SharedPreferences prefs = getSharedPreferences("com.gc.afirehouse.haru",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("DayViewPageLastPosition", -1);
        editor.putInt("MonthViewPageLastPosition", -1);
        editor.commit();
    }

    /**
     * Order matters. The icon and background rows use purchase_id 1 and 2, which match the ids the
     * comments give to the two purchase rows. Settings go last, so the first_database flag is only
     * written after the other inserts have returned without throwing.
     */
    private void insertInitialData() {
        insertInitialPurchase();
        insertInitialHaruIcon();
        insertInitialBG();
        insertInitialSettings();
    }

    /**
     * One ContentValues object is reused for both rows, so the clear() between inserts keeps keys
     * from the first row out of the second.
     */
    private void insertInitialPurchase() {
        ContentValues values = new ContentValues();

        // free pack: id - 1
        values.put("is_free", 1);
        values.put("order_id", "free");
        values.put("product_id", "free_pack_haru_basic");
        values.put("purchase_time", "free");
        values.put("order_id", "free");
        values.put("purchase_state", 0);
        values.put("purchase_token", "free");
        getContentResolver().insert(HaruContentProvider.CONTENT_URI_PURCHASE, values);
        values.clear();

        // store pack: id - 2
        values.put("is_free", -1);
        values.put("order_id", "");
        // Takes the product id at index 1 of the product-id array shared through CommonVariables.
        values.put("product_id", HARU_STORE_LIST_PACKAGE_PRODUCT_IDS[1]);
        values.put("purchase_time", "");
        values.put("order_id", "");
        values.put("purchase_state", -1);
        values.put("purchase_token", "");
        getContentResolver().insert(HaruContentProvider.CONTENT_URI_PURCHASE, values);
    }

    /**
     * Inserts the free clover icon, then the twelve koreanpattern icons with purchase_id 1, then
     * twelve alice icons with purchase_id 2. Every row uses bg_id 1, the single row that
     * insertInitialBG writes.
     */
    private void insertInitialHaruIcon() {
        ContentValues values = new ContentValues();

        // free
        values.put("purchase_id", 1);
        values.put("bg_id", 1);
        values.put("haru_icon_maker", "haru");
        values.put("haru_icon_package", "basic");
        values.put("haru_icon_name", "clover");
        getContentResolver().insert(HaruContentProvider.CONTENT_URI_HARUICON, values);
        // insertKoreanPatternHaruIcon builds its own ContentValues. The local values still holds
        // the clover keys, so the clear() on the next line is still needed.
        insertKoreanPatternHaruIcon();

        // Each alice block repeats the same four keys with a new name; clear() before each one
        // keeps every insert to exactly these five columns.
        values.clear();
        values.put("purchase_id", 2);
        values.put("bg_id", 1);
        values.put("haru_icon_maker", "haru");
        values.put("haru_icon_package", "alice");
        values.put("haru_icon_name", "miya");
        getContentResolver().insert(HaruContentProvider.CONTENT_URI_HARUICON, values);

        values.clear();
        values.put("purchase_id", 2);
        values.put("bg_id", 1);
        values.put("haru_icon_maker", "haru");
        values.put("haru_icon_package", "alice");
        values.put("haru_icon_name", "fbee");
        getContentResolver().insert(HaruContentProvider.CONTENT_URI_HARUICON, values);

        values.clear();
        values.put("purchase_id", 2);
        values.put("bg_id", 1);
        values.put("haru_icon_maker", "haru");
        values.put("haru_icon_package", "alice");
        values.put("haru_icon_name", "berry");
        getContentResolver().insert(HaruContentProvider.CONTENT_URI_HARUICON, values);

        values.clear();
        values.put("purchase_id", 2);
        values.put("bg_id", 1);
        values.put("haru_icon_maker", "haru");
        values.put("haru_icon_package", "alice");
        values.put("haru_icon_name", "halloween");
        getContentResolver().insert(HaruContentProvider.CONTENT_URI_HARUICON, values);

        values.clear();
        values.put("purchase_id", 2);
        values.put("bg_id", 1);
        values.put("haru_icon_maker", "haru");
        values.put("haru_icon_package", "alice");
        values.put("haru_icon_name", "retro");
        getContentResolver().insert(HaruContentProvider.CONTENT_URI_HARUICON, values);

        values.clear();
        values.put("purchase_id", 2);
        values.put("bg_id", 1);
        values.put("haru_icon_maker", "haru");
        values.put("haru_icon_package", "alice");
        values.put("haru_icon_name", "spring");
        getContentResolver().insert(HaruContentProvider.CONTENT_URI_HARUICON, values);

        values.clear();
        values.put("purchase_id", 2);
        values.put("bg_id", 1);
        values.put("haru_icon_maker", "haru");
        values.put("haru_icon_package", "alice");
        values.put("haru_icon_name", "xmas");
        getContentResolver().insert(HaruContentProvider.CONTENT_URI_HARUICON, values);

        values.clear();
        values.put("purchase_id", 2);
        values.put("bg_id", 1);
        values.put("haru_icon_maker", "haru");
        values.put("haru_icon_package", "alice");
        values.put("haru_icon_name", "skyball");
        getContentResolver().insert(HaruContentProvider.CONTENT_URI_HARUICON, values);

        values.clear();
        values.put("purchase_id", 2);
        values.put("bg_id", 1);
        values.put("haru_icon_maker", "haru");
        values.put("haru_icon_package", "alice");
        values.put("haru_icon_name", "stamp");
        getContentResolver().insert(HaruContentProvider.CONTENT_URI_HARUICON, values);

        values.clear();
        values.put("purchase_id", 2);
        values.put("bg_id", 1);
        values.put("haru_icon_maker", "haru");
        values.put("haru_icon_package", "alice");
        values.put("haru_icon_name", "mspring");
        getContentResolver().insert(HaruContentProvider.CONTENT_URI_HARUICON, values);

        values.clear();
        values.put("purchase_id", 2);
        values.put("bg_id", 1);
        values.put("haru_icon_maker", "haru");
        values.put("haru_icon_package", "alice");
        values.put("haru_icon_name", "geoc");
        getContentResolver().insert(HaruContentProvider.CONTENT_URI_HARUICON, values);

        values.clear();
        values.put("purchase_id", 2);
        values.put("bg_id", 1);
        values.put("haru_icon_maker", "haru");
        values.put("haru_icon_package", "alice");
        values.put("haru_icon_name", "lettering");
        getContentResolver().insert(HaruContentProvider.CONTENT_URI_HARUICON, values);
    }

    /**
     * Writes one background row owned by purchase_id 1. Empty strings fill the unused colour
     * slots, and the set colours are ARGB strings in #AARRGGBB form.
     */
    private void insertInitialBG() {
        ContentValues values = new ContentValues();

        // free
        values.put("bg_link", "haru_basic");
        values.put("font_link", "haru_basic");
        values.put("bg_color_1st", "");
        values.put("bg_color_2nd", "");
        values.put("bg_color_3rd", "");
        values.put("bg_color_4th", "");
        values.put("font_color_1st", "#FF626B4C");
        values.put("font_color_2nd", "#FF7E7C4A");
        values.put("font_color_3rd", "#FFB9CA8F");
        values.put("font_color_4th", "");
        values.put("purchase_id", 1);
        getContentResolver().insert(HaruContentProvider.CONTENT_URI_BG, values);
    }

    // set first_date, first_database=1 and db_version=1
    private void insertInitialSettings() {
        // Formats today's date with the default locale as a four-digit year, then a zero-padded
        // month and day, joined by hyphens.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String currentDateString = sdf.format(Calendar.getInstance().getTime());

        ContentValues values = new ContentValues();
        values.put("first_date", currentDateString);
        values.put("first_database", 1);
        values.put("db_version", 1);
        getContentResolver().insert(HaruContentProvider.CONTENT_URI_SETTINGS, values);
    }

    /**
     * The selection is a fixed literal with no arguments, and any matching row returns true. The
     * finally block closes the cursor on both the early return and the fall-through.
     */
    private boolean existKoreanPatternHaruIcon() {
        String selection = "haru_icon_maker='nineglory' and haru_icon_package='koreanpattern'";
        Cursor cursor = getContentResolver().query(HaruContentProvider.CONTENT_URI_HARUICON,
                null, selection, null, null);
        try{
            // A null cursor counts as no match, so the caller will go on to insert the icons.
            if(cursor != null && cursor.getCount() > 0){
                return true;
            }
        }
        finally{
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Inserts twelve nineglory koreanpattern rows, each with purchase_id 1 and bg_id 1, that
     * differ only in haru_icon_name. It is called both from first-run seeding and from
     * FetchInitialDB when existKoreanPatternHaruIcon finds none.
     */
    private void insertKoreanPatternHaruIcon(){
        ContentValues values = new ContentValues();

        values.put("purchase_id", 1);
        values.put("bg_id", 1);
        values.put("haru_icon_maker", "nineglory");
        values.put("haru_icon_package", "koreanpattern");
        values.put("haru_icon_name", "001");
        getContentResolver().insert(HaruContentProvider.CONTENT_URI_HARUICON, values);

        values.clear();
        values.put("purchase_id", 1);
        values.put("bg_id", 1);
        values.put("haru_icon_maker", "nineglory");
        values.put("haru_icon_package", "koreanpattern");
        values.put("haru_icon_name", "002");
        getContentResolver().insert(HaruContentProvider.CONTENT_URI_HARUICON, values);

        values.clear();
        values.put("purchase_id", 1);
        values.put("bg_id", 1);
        values.put("haru_icon_maker", "nineglory");
        values.put("haru_icon_package", "koreanpattern");
        values.put("haru_icon_name", "003");
        getContentResolver().insert(HaruContentProvider.CONTENT_URI_HARUICON, values);

        values.clear();
        values.put("purchase_id", 1);
        values.put("bg_id", 1);
        values.put("haru_icon_maker", "nineglory");
        values.put("haru_icon_package", "koreanpattern");
        values.put("haru_icon_name", "004");
        getContentResolver().insert(HaruContentProvider.CONTENT_URI_HARUICON, values);

        values.clear();
        values.put("purchase_id", 1);
        values.put("bg_id", 1);
        values.put("haru_icon_maker", "nineglory");
        values.put("haru_icon_package", "koreanpattern");
        values.put("haru_icon_name", "005");
        getContentResolver().insert(HaruContentProvider.CONTENT_URI_HARUICON, values);

        values.clear();
        values.put("purchase_id", 1);
        values.put("bg_id", 1);
        values.put("haru_icon_maker", "nineglory");
        values.put("haru_icon_package", "koreanpattern");
        values.put("haru_icon_name", "006");
        getContentResolver().insert(HaruContentProvider.CONTENT_URI_HARUICON, values);

        values.clear();
        values.put("purchase_id", 1);
        values.put("bg_id", 1);
        values.put("haru_icon_maker", "nineglory");
        values.put("haru_icon_package", "koreanpattern");
        values.put("haru_icon_name", "008");
        getContentResolver().insert(HaruContentProvider.CONTENT_URI_HARUICON, values);

        values.clear();
        values.put("purchase_id", 1);
        values.put("bg_id", 1);
        values.put("haru_icon_maker", "nineglory");
        values.put("haru_icon_package", "koreanpattern");
        values.put("haru_icon_name", "013");
        getContentResolver().insert(HaruContentProvider.CONTENT_URI_HARUICON, values);

        values.clear();
        values.put("purchase_id", 1);
        values.put("bg_id", 1);
        values.put("haru_icon_maker", "nineglory");
        values.put("haru_icon_package", "koreanpattern");
        values.put("haru_icon_name", "020");
        getContentResolver().insert(HaruContentProvider.CONTENT_URI_HARUICON, values);

        values.clear();
        values.put("purchase_id", 1);
        values.put("bg_id", 1);
        values.put("haru_icon_maker", "nineglory");
        values.put("haru_icon_package", "koreanpattern");
        values.put("haru_icon_name", "025");
        getContentResolver().insert(HaruContentProvider.CONTENT_URI_HARUICON, values);

        values.clear();
        values.put("purchase_id", 1);
        values.put("bg_id", 1);
        values.put("haru_icon_maker", "nineglory");
        values.put("haru_icon_package", "koreanpattern");
        values.put("haru_icon_name", "213");
        getContentResolver().insert(HaruContentProvider.CONTENT_URI_HARUICON, values);

        values.clear();
        values.put("purchase_id", 1);
        values.put("bg_id", 1);
        values.put("haru_icon_maker", "nineglory");
        values.put("haru_icon_package", "koreanpattern");
        values.put("haru_icon_name", "214");
        getContentResolver().insert(HaruContentProvider.CONTENT_URI_HARUICON, values);

    }

    /**
     * Runs the database checks and seeding away from the main thread. The Boolean result tells
     * onPostExecute whether to continue to the day view or to finish.
     */
    private class FetchInitialDB extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // find DB version
                int firstDatabase = 0;
                int dbVersion = 0;
                Cursor cursor = getContentResolver().query(HaruContentProvider.CONTENT_URI_SETTINGS,
                        new String[]{"first_database", "db_version"},
                        null, null, null);
                if (cursor != null) {
                    // The indexes follow the order of the projection above: first_database, then
                    // db_version.
                    int col1 = 0;
                    int col2 = 1;
                    // Only the first settings row is read; any later rows are ignored.
                    if (cursor.moveToNext()) {
                        firstDatabase = cursor.getInt(col1);
                        dbVersion = cursor.getInt(col2);
                        Log.d(TAG, "DB version = " + dbVersion);
                    }
                }else{
                    Log.e(TAG, "settings cursor is null");
                }
                if(cursor!=null)
                    cursor.close();

                // firstDatabase is a local copy, so after seeding it is still 0 and the == 1 check
                // below is skipped in this same run. The settings row just written holds 1, so the
                // next launch takes the second branch instead.
                if (firstDatabase == 0) {
                    Log.e(TAG, "No DB.");
                    // insert initial settings, purchase info, haru icon info, bg info
                    insertInitialData();
                }

                // Icons are added only when none from that maker and package exist, so repeated
                // launches do not duplicate them. A first_database value other than 0 or 1 matches
                // neither branch.
                if (firstDatabase == 1) {
                    if(!existKoreanPatternHaruIcon())
                        insertKoreanPatternHaruIcon();
                }
            } catch (Exception ex) {
                Log.e(TAG, "FetchInitialDB Error", ex);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isDone) {
            if (isDone) {
                // Routes the start of DayViewActivity through handler, which dismisses the dialog
                // and starts the day view on the main thread.
                handler.sendMessage(handler.obtainMessage());
            } else {
                mProgressDialog.dismiss();
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked. Any other result code leaves this activity open on its
        // own layout.
        if(resultCode==ACTIVITY_RESULT_MAIN_QUIT){
            finish();
        }
    }
}
