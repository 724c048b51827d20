/*
 * Robolectric tests of SharePreviewDialogActivity, the month share preview opened from the
 * floating_menu_0 of either the day view or the month view. Tests seed month and day rows through
 * TestSupport and open the preview. They compare its calendar grid, thumbnails and legend pixel by
 * pixel against the icon set's drawables. They also drive the options menu's email, Facebook and
 * Twitter targets through the charges dialog and the message dialog. Twitter posts go over HTTP to
 * the server started by TwitterStandInServer, whose recorded posts are read back, and Facebook
 * posts are checked through log lines tagged FacebookStandIn.
 */
package com.gc.afirehouse.haru.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;
import com.gc.afirehouse.haru.CommonVariables;
import com.gc.afirehouse.haru.R;
import com.gc.afirehouse.haru.TestSupport;
import com.gc.afirehouse.haru.database.HaruContentProvider;
import com.gc.afirehouse.haru.day.DayViewActivity;
import com.gc.afirehouse.haru.month.MonthViewActivity;
import com.gc.afirehouse.haru.stubs.TwitterStandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import static com.gc.afirehouse.haru.TestSupport.follow;
import static com.gc.afirehouse.haru.TestSupport.openDayView;
import static com.gc.afirehouse.haru.TestSupport.returnTo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SharePreviewTest {

    private static final int RED = 0xFFFF0000;
    private static final int GREEN = 0xFF00FF00;
    /** haru_alice_miya: seeded after the clover (1) and the twelve Korean patterns. */
    private static final int ALICE_MIYA = 14;

    private final Context mContext = RuntimeEnvironment.getApplication();
    private DayViewActivity mDay;

    @Before
    public void setUp() {
        TestSupport.queueAsyncTasks();
        // twitter4j reads where its server is when its first factory is made.
        TwitterStandInServer.start();
        // The stand-in's session is static and keeps the status callbacks of earlier tests'
        // screens; closing it lets the next preview start a fresh one, as after a restart.
        Session leftOver = Session.getActiveSession();
        if (leftOver != null)
            leftOver.closeAndClearTokenInformation();
    }

    @Test
    public void previewShowsTheMonthItsTickedThumbnailsAndDescriptions() {
        Calendar today = Calendar.getInstance();
        // Field 0 is red and field 2 green, the others white, and descriptions 2 and 3 are empty.
        // Icon id 1 is the clover.
        putMonth(today, 1, new String[] {"Run", "Read", "", ""},
                new String[] {"#FF0000", "#FFFFFF", "#00FF00", "#FFFFFF"});
        // Only day 1 gets a day row; the pixel checks below show which fields its value draws.
        putDay(today, 1, 1110);
        SharePreviewDialogActivity preview = openPreview();

        // August 2015, for example, gives "2015", suffix_year, two spaces, "8" and suffix_month.
        String title = today.get(Calendar.YEAR) + mContext.getString(R.string.suffix_year) + "  "
                + (today.get(Calendar.MONTH) + 1) + mContext.getString(R.string.suffix_month);
        assertEquals(title, text(preview, "textView_month_title"));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.layout_calendar_day_names).getVisibility());
        Calendar first = Calendar.getInstance();
        first.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), 1);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so Sunday is column 0. August 2015
        // starts on a Saturday, which gives offset 6 and a last cell of 6 + 31 - 1 = 36, so weeks
        // 5 and 6 both show.
        int offset = first.get(Calendar.DAY_OF_WEEK) - 1;
        int last = offset + first.getActualMaximum(Calendar.DAY_OF_MONTH) - 1;
        assertEquals("1", text(preview, "textView_day_number_" + offset));
        assertEquals("" + (last - offset + 1), text(preview, "textView_day_number_" + last));
        // The cell after the last day shows no icon. By the thresholds, week 5 is needed once a
        // day reaches cell 28 and week 6 once one reaches cell 35.
        assertEquals(View.GONE, icon(preview, last + 1).getVisibility());
        assertEquals(last >= 28 ? View.VISIBLE : View.GONE, preview.findViewById(R.id.layout_week5).getVisibility());
        assertEquals(last >= 35 ? View.VISIBLE : View.GONE, preview.findViewById(R.id.layout_week6).getVisibility());

        Bitmap dayOne = thumbnail(preview, offset);
        Bitmap dayTwo = thumbnail(preview, offset + 1);
        int[] field0 = opaquePoint("haru_basic_clover_thumb_0");
        int[] field1 = opaquePoint("haru_basic_clover_thumb_1");
        int[] field2 = opaquePoint("haru_basic_clover_thumb_2");
        // On day one, field 0 takes the month's red, field 1 matches its own layer and field 2
        // shows only the frame. Day two has no day row, so its field 0 shows just the frame.
        assertEquals(RED, pixel(dayOne, field0));
        assertEquals(pixel(drawable("haru_basic_clover_thumb_1"), field1), pixel(dayOne, field1));
        assertEquals(pixel(drawable("haru_basic_clover_thumb_frame"), field2), pixel(dayOne, field2));
        assertEquals(pixel(drawable("haru_basic_clover_thumb_frame"), field0), pixel(dayTwo, field0));

        assertEquals("Run", text(preview, "textView_share_description_0"));
        assertEquals("Read", text(preview, "textView_share_description_1"));
        // An empty description shows the store_auto_description text, but its legend still takes
        // the field's tint, as field 2's green shows.
        assertEquals(mContext.getString(R.string.store_auto_description), text(preview, "textView_share_description_2"));
        assertEquals(RED, pixel(legend(preview, 0), field0));
        assertEquals(GREEN, pixel(legend(preview, 2), field2));
    }

    @Test
    public void aTickedDayOfAMonthWithoutPlansShowsTheBareFrame() {
        Calendar today = Calendar.getInstance();
        // This is a day row with no month row, so the clover frame is drawn with nothing filled
        // in.
        putDay(today, 1, 1000);
        SharePreviewDialogActivity preview = openPreview();

        Calendar first = Calendar.getInstance();
        first.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), 1);
        int[] field0 = opaquePoint("haru_basic_clover_thumb_0");
        assertEquals(pixel(drawable("haru_basic_clover_thumb_frame"), field0),
                pixel(thumbnail(preview, first.get(Calendar.DAY_OF_WEEK) - 1), field0));
    }

    @Test
    public void gridRowsAndTintsFollowTheMonthAndItsIconSet() {
        String[] descriptions = {"Walk", "", "", ""};
        String[] tints = {"#FF0000", "", "", ""};
        Calendar august = Calendar.getInstance();
        august.set(2015, Calendar.AUGUST, 1);
        Calendar february = Calendar.getInstance();
        february.set(2015, Calendar.FEBRUARY, 1);
        for (Calendar month : new Calendar[] {august, february}) {
            putMonth(month, ALICE_MIYA, descriptions, tints);
            putDay(month, 1, 1000);
        }
        mDay = openDayView();

        // August 2015 starts on a Saturday and needs six rows; the unpaid Alice set falls back to
        // the clover, which takes the tint.
        SharePreviewDialogActivity preview = previewOf(august);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.layout_week5).getVisibility());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.layout_week6).getVisibility());
        // Cell 6 is August 1st, in the first row.
        assertEquals(RED, pixel(thumbnail(preview, 6), opaquePoint("haru_basic_clover_thumb_0")));
        preview.onBackPressed();
        returnTo(mDay, preview);

        // February 2015 fits four rows; the paid Alice set takes no tint.
        ContentValues paid = new ContentValues();
        // Purchase row 2 is marked paid through its item URI, which lets the Alice set draw
        // instead of the clover.
        paid.put("order_id", "GPA.1234");
        paid.put("purchase_state", 0);
        mContext.getContentResolver().update(Uri.withAppendedPath(HaruContentProvider.CONTENT_URI_PURCHASE, "2"), paid, null, null);
        preview = previewOf(february);
        // February 2015 begins on a Sunday, so the offset is 0 and the 28th lands in cell 27, the
        // last cell of week 4.
        assertEquals("28", text(preview, "textView_day_number_27"));
        assertEquals(View.GONE, preview.findViewById(R.id.layout_week5).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.layout_week6).getVisibility());
        int[] field0 = opaquePoint("haru_alice_miya_thumb_0");
        // The paid set draws field 0 with its own layer's pixel despite the red in the row, both
        // in the grid and in the legend.
        assertEquals(pixel(drawable("haru_alice_miya_thumb_0"), field0), pixel(thumbnail(preview, 0), field0));
        assertEquals(pixel(drawable("haru_alice_miya_thumb_0"), field0), pixel(legend(preview, 0), field0));
    }

    @Test
    public void emailSendsAPngOfThePreviewAfterTheChargesDialog() {
        SharePreviewDialogActivity preview = openPreview();

        shadowOf(preview).clickMenuItem(R.id.menu_share_email);
        Dialog charges = ShadowDialog.getLatestDialog();
        assertEquals(mContext.getString(R.string.internet_charges_warning),
                ((TextView) charges.findViewById(R.id.textView_dialog_msg)).getText().toString());
        // Accepting the charges warning starts an ACTION_SEND whose stream is a PNG in
        // FILE_PATH_MONTH_SHARE.
        charges.findViewById(R.id.btn_dialog_ok).performClick();

        Intent send = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File png = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(CommonVariables.FILE_PATH_MONTH_SHARE), png.getParentFile());
        Bitmap sent = decode(png);
        View area = preview.findViewById(R.id.layout_share_preview_activity);
        // The PNG is a capture of the whole preview layout, so its size matches that layout's
        // size.
        assertEquals(area.getWidth(), sent.getWidth());
        assertEquals(area.getHeight(), sent.getHeight());
    }

    @Test
    public void shareTargetsWaitForTheLoadedPreviewAndANetwork() {
        mDay = openDayView();
        mDay.findViewById(R.id.imageView_floating_menu_0).performClick();
        Intent intent = shadowOf(mDay).getNextStartedActivity();
        // The activity is built with setup and not settled, so the loading dialog is still the
        // latest dialog when email is tapped.
        SharePreviewDialogActivity preview = Robolectric.buildActivity(SharePreviewDialogActivity.class, intent)
                .setup().get();
        Dialog loading = ShadowDialog.getLatestDialog();
        shadowOf(preview).clickMenuItem(R.id.menu_share_email);
        // While the preview is loading, the menu tap adds no charges dialog.
        assertSame(loading, ShadowDialog.getLatestDialog());

        TestSupport.settle();
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing both network infos makes the device look offline. The tap then gives a toast,
        // with no new dialog and no send intent.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(preview).clickMenuItem(R.id.menu_share_email);
        assertEquals(mContext.getString(R.string.internet_connection_warning), ShadowToast.getTextOfLatestToast());
        assertSame(loading, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(preview).getNextStartedActivity());
    }

    @Test
    public void facebookPostsThePreviewWithTheMessageOrTheAutoText() {
        SharePreviewDialogActivity preview = openPreview();

        shareWithMessage(preview, R.id.menu_share_facebook, "Facebook", "A good month");
        assertEquals(mContext.getString(R.string.upload_success_msg_facebook), ShadowToast.getTextOfLatestToast());
        assertTrue(lastFacebookLog().startsWith("POST me/photos caption=\"A good month\" photo="));

        // A blank message falls back to auto_text_for_twitter as the caption. Two log lines in
        // total show that each share posted once.
        shareWithMessage(preview, R.id.menu_share_facebook, "Facebook", "  ");
        assertTrue(lastFacebookLog().startsWith("POST me/photos caption=\""
                + mContext.getString(R.string.auto_text_for_twitter) + "\""));
        assertEquals(2, ShadowLog.getLogsForTag("FacebookStandIn").size());
    }

    @Test
    public void twitterPostsThePngWithTheCutMessageThenThePreviewDeletesIt() throws Exception {
        // Posts are counted first, so the checks below look only at the post this test adds.
        int postsBefore = TwitterStandInServer.start().getPosts().size();
        SharePreviewDialogActivity preview = openPreview();
        StringBuilder message = new StringBuilder();
        // This builds a message of at least 120 characters ("Haru 0 Haru 7 Haru 14 ..."), longer
        // than the 110 characters that get posted.
        while (message.length() < 120)
            message.append("Haru ").append(message.length()).append(' ');

        shareWithMessage(preview, R.id.menu_share_twitter, "Twitter", message.toString());
        // The Twitter path opens the OAuth web screen, passing the PNG's path in the filePath
        // extra.
        TwitterOAuthWebViewActivity twitter = follow(preview, TwitterOAuthWebViewActivity.class);
        File png = new File(twitter.getIntent().getStringExtra("filePath"));
        assertEquals(new File(CommonVariables.FILE_PATH_MONTH_SHARE), png.getParentFile());
        WebView web = (WebView) ((ViewGroup) twitter.findViewById(android.R.id.content)).getChildAt(0);
        // The web screen's worker threads set the authorize URL, and the main looper is idled
        // until it is loaded.
        idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        // Fetching the authorize URL without following redirects exposes the callback in Location.
        // The test then hands that callback to the WebViewClient as if the page had navigated
        // there.
        HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        authorize.setInstanceFollowRedirects(false);
        String callback = authorize.getHeaderField("Location");
        assertTrue(callback.startsWith("haru://twitter?"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
        idleUntil(twitter::isFinishing);

        // The post holds the first 110 characters and the PNG's bytes. The file is read before
        // returnTo, because the preview deletes it after the result comes back.
        assertEquals(4010, shadowOf(twitter).getResultCode());
        List<TwitterStandInServer.Post> posts = TwitterStandInServer.start().getPosts();
        assertEquals(postsBefore + 1, posts.size());
        assertEquals(message.substring(0, 110), posts.get(postsBefore).text);
        assertArrayEquals(Files.readAllBytes(png.toPath()), posts.get(postsBefore).media);
        returnTo(preview, twitter);
        assertFalse(png.exists());
    }

    @Test
    public void backAnswersTheDayViewAndTheMonthView() {
        SharePreviewDialogActivity preview = openPreview();
        preview.onBackPressed();
        assertTrue(preview.isFinishing());
        // Backing out gives 1101 when the preview was opened from the day view and 2101 from the
        // month view.
        assertEquals(1101, shadowOf(preview).getResultCode());
        returnTo(mDay, preview);

        mDay.findViewById(R.id.imageView_floating_menu_2).performClick();
        MonthViewActivity month = follow(mDay, MonthViewActivity.class);
        month.findViewById(R.id.imageView_floating_menu_0).performClick();
        preview = follow(month, SharePreviewDialogActivity.class);
        preview.onBackPressed();
        assertTrue(preview.isFinishing());
        assertEquals(2101, shadowOf(preview).getResultCode());
        returnTo(month, preview);
    }

    /** Goes to today, swipes the day view to the first of the month and opens its preview. */
    private SharePreviewDialogActivity previewOf(Calendar month) {
        mDay.findViewById(R.id.imageView_floating_menu_3).performClick();
        ViewPager pager = (ViewPager) mDay.findViewById(R.id.day_viewPager);
        // Calendar.set keeps today's time of day, so the gap is a whole number of 86,400,000 ms
        // days, give or take a daylight-saving hour that rounding absorbs. A target 30 days back
        // moves the pager 30 items down.
        long days = Math.round((month.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) / 86400000.0);
        pager.setCurrentItem(pager.getCurrentItem() + (int) days, false);
        TestSupport.settle();
        mDay.findViewById(R.id.imageView_floating_menu_0).performClick();
        return follow(mDay, SharePreviewDialogActivity.class);
    }

    private SharePreviewDialogActivity openPreview() {
        mDay = openDayView();
        mDay.findViewById(R.id.imageView_floating_menu_0).performClick();
        return follow(mDay, SharePreviewDialogActivity.class);
    }

    /** Picks a target from the options menu, accepts the charges and sends the message. */
    private static void shareWithMessage(Activity preview, int menuId, String title, String message) {
        shadowOf(preview).clickMenuItem(menuId);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(R.id.textView_sns_title)).getText().toString());
        ((EditText) dialog.findViewById(R.id.editText_sns_message)).setText(message);
        dialog.findViewById(R.id.btn_sns_ok).performClick();
        TestSupport.settle();
    }

    /** Runs the main looper until the condition holds, while the screen's worker threads talk to the server. */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The loop runs at most 1000 rounds of idling plus a 10 ms sleep, about 10 seconds, before
        // the final assert fails.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private String lastFacebookLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FacebookStandIn");
        return logs.get(logs.size() - 1).msg;
    }

    private void putMonth(Calendar month, int iconId, String[] descriptions, String[] tints) {
        TestSupport.putMonth(new SimpleDateFormat("yyyy-MM").format(month.getTime()), iconId, descriptions, tints);
    }

    private void putDay(Calendar month, int day, int haruValue) {
        Calendar date = Calendar.getInstance();
        // The time of day is kept, but only the yyyy-MM-dd text is stored, for example
        // "2015-08-01".
        date.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), day);
        TestSupport.putDay(new SimpleDateFormat("yyyy-MM-dd").format(date.getTime()), haruValue);
    }

    private String text(Activity activity, String idName) {
        int id = mContext.getResources().getIdentifier(idName, "id", mContext.getPackageName());
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ImageView icon(Activity activity, int cell) {
        int id = mContext.getResources().getIdentifier("imageView_haru_icon_" + cell, "id", mContext.getPackageName());
        return (ImageView) activity.findViewById(id);
    }

    private Bitmap thumbnail(Activity activity, int cell) {
        return ((BitmapDrawable) icon(activity, cell).getDrawable()).getBitmap();
    }

    private Bitmap legend(Activity activity, int i) {
        int id = mContext.getResources().getIdentifier("textView_share_description_" + i, "id", mContext.getPackageName());
        // getCompoundDrawables returns left, top, right and bottom, so index 0 is the legend image
        // to the left of the text.
        return ((BitmapDrawable) ((TextView) activity.findViewById(id)).getCompoundDrawables()[0]).getBitmap();
    }

    private Bitmap drawable(String name) {
        int id = mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName());
        return ((BitmapDrawable) mContext.getResources().getDrawable(id)).getBitmap();
    }

    /** A point where the named field layer is opaque. */
    private int[] opaquePoint(String name) {
        Bitmap layer = drawable(name);
        for (int y = 0; y < layer.getHeight(); y++)
            for (int x = 0; x < layer.getWidth(); x++)
                if (layer.getPixel(x, y) >>> 24 == 0xFF)
                    return new int[] {x, y};
        throw new AssertionError(name + " has no opaque pixel");
    }

    private static Bitmap decode(File png) {
        try {
            byte[] bytes = Files.readAllBytes(png.toPath());
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e) {
            // The checked IOException is turned into a test failure, so callers need no throws
            // clause.
            throw new AssertionError(e);
        }
    }

    private static int pixel(Bitmap bitmap, int[] point) {
        return bitmap.getPixel(point[0], point[1]);
    }
}

