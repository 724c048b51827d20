/*
 * Robolectric tests that drive the store through the app's own screens: the day view opens the
 * edit screen, whose menu opens the store list, and a list row or the basic block opens the icon
 * preview. Each test seeds or edits the month and purchase tables through the content resolver,
 * then asserts on views, drawn resource names, pixels, dialogs, toasts and row counts. Work that
 * the screens start is held back in setUp and released by TestSupport.settle, so that order
 * matters. Helpers at the bottom find rows, pagers, bitmaps and dialogs and read back what is
 * drawn.
 */
package com.gc.afirehouse.haru.store;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gc.afirehouse.haru.R;
import com.gc.afirehouse.haru.TestSupport;
import com.gc.afirehouse.haru.database.HaruContentProvider;
import com.gc.afirehouse.haru.day.DayViewActivity;
import com.gc.afirehouse.haru.month.MonthViewActivity;
import com.gc.afirehouse.haru.settings.EditHaruActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import static com.gc.afirehouse.haru.TestSupport.count;
import static com.gc.afirehouse.haru.TestSupport.follow;
import static com.gc.afirehouse.haru.TestSupport.iconId;
import static com.gc.afirehouse.haru.TestSupport.returnTo;
import static com.gc.afirehouse.haru.TestSupport.shownPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * Matches the purchase row with _id 2 only while its order id and token are empty and its
     * state is -1; payForAlice writes other values into the same row, so a count of 1 here shows
     * the row was cleared.
     */
    private static final String UNPAID = "_id = 2 and order_id = '' and purchase_state = -1 and purchase_token = ''";

    /**
     * The current year and month, four and two digits joined by a hyphen, in the same form
     * putMonth receives and the store shows as its current month.
     */
    private final String mMonth = new SimpleDateFormat("yyyy-MM").format(Calendar.getInstance().getTime());
    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    private DayViewActivity mDay;
    private EditHaruActivity mEdit;

    @Before
    public void setUp() {
        // Runs before each test so that async work the screens start is queued, and each later
        // TestSupport.settle call is the point at which it runs.
        TestSupport.queueAsyncTasks();
    }

    @Test
    public void showsTheMonthsIconAndThePacks() {
        mDay = TestSupport.openDayView();
        putMonth(mMonth, iconId("002"));
        StoreMainActivity store = openStore();

        assertEquals("Haru Store", text(store.findViewById(R.id.textView_floating_title)));
        assertEquals("Pattern 002", text(store.findViewById(R.id.textView_store_current_haru)));
        assertEquals(mMonth, text(store.findViewById(R.id.textView_store_current_month)));
        Bitmap thumb = bitmap(store.findViewById(R.id.imageView_store_current_haru));
        // The thumb is checked point by point against its source drawables: the frame at its
        // centre, then one point for each of the four tiles.
        assertEquals(pixel(store, "nineglory_koreanpattern_002_thumb_frame", 20, 20), thumb.getPixel(20, 20));
        for (int i = 0; i < 4; i++) {
            // Picks one point inside each quadrant: i=0 gives (11,11), i=1 gives (29,11), i=2
            // gives (11,29), i=3 gives (29,29), compared with the same point of tile drawable i.
            int x = i % 2 == 0 ? 11 : 29, y = i < 2 ? 11 : 29;
            assertEquals(pixel(store, "nineglory_koreanpattern_002_thumb_" + i, x, y), thumb.getPixel(x, y));
        }
        assertEquals(View.VISIBLE, store.findViewById(R.id.llayout_store_haru_basic).getVisibility());
        View korean = row(store, 0), alice = row(store, 1);
        assertEquals("Korean Pattern", text(korean.findViewById(R.id.textView_store_list_package)));
        assertEquals("Free", text(korean.findViewById(R.id.textView_store_available)));
        assertEquals(View.GONE, korean.findViewById(R.id.btn_store_buy).getVisibility());
        assertEquals("Happy Alice", text(alice.findViewById(R.id.textView_store_list_package)));
        assertEquals(View.GONE, alice.findViewById(R.id.textView_store_available).getVisibility());
        assertEquals(View.VISIBLE, alice.findViewById(R.id.btn_store_buy).getVisibility());
    }

    @Test
    public void billingOwnsNothingSoStoredPurchasesAreClearedAndBuyingEndsUnpaid() {
        mDay = TestSupport.openDayView();
        // The row is paid before the store opens, so the assertion below shows that opening the
        // store sets it back to the unpaid state.
        payForAlice();
        StoreMainActivity store = openStore();
        assertEquals(1, count(HaruContentProvider.CONTENT_URI_PURCHASE, UNPAID));

        row(store, 1).findViewById(R.id.btn_store_buy).performClick();
        TestSupport.settle();

        Dialog dialog = alertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("The purchase screen could not be opened.",
                text(dialog.findViewById(R.id.textView_dialog_msg)));
        // Still exactly one unpaid row after the failed buy, and the buy button stays visible.
        assertEquals(1, count(HaruContentProvider.CONTENT_URI_PURCHASE, UNPAID));
        assertEquals(View.VISIBLE, row(store, 1).findViewById(R.id.btn_store_buy).getVisibility());
    }

    @Test
    public void withoutANetworkTheStoreWarnsAndStillListsThePacks() {
        mDay = TestSupport.openDayView();
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing both Wi-Fi and mobile network info leaves the connectivity shadow with no
        // connection for the store to find.
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        StoreMainActivity store = openStore();

        Dialog dialog = alertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(store.getString(R.string.store_internet_connection_warning),
                text(dialog.findViewById(R.id.textView_dialog_msg)));
        // Both pack rows are listed even though the warning dialog is up.
        assertEquals(2, ((ListView) store.findViewById(R.id.listView_store_main)).getCount());
        assertEquals("Happy Alice", text(row(store, 1).findViewById(R.id.textView_store_list_package)));
    }

    @Test
    public void previewShowsEachIconOfThePackAndATapTogglesAField() {
        mDay = TestSupport.openDayView();
        StoreMainActivity store = openStore();

        store.findViewById(R.id.llayout_store_haru_basic).performClick();
        StoreHaruIconPreviewActivity basic = follow(store, StoreHaruIconPreviewActivity.class);
        assertEquals(1, pager(basic).getAdapter().getCount());
        assertEquals("Clover", text(basic.findViewById(R.id.textView_store_preview_haru_name)));
        View page = shownPage(pager(basic));
        View field = page.findViewById(R.id.imageView_store_preivew_haru_icon_field_0);
        // A point 33/120 of the way into field 0 from its top-left corner: for a 120 by 120 field
        // at (0,0) that is (33,33). The same point is tapped twice to show that the field toggles
        // between GONE and VISIBLE.
        float x = field.getLeft() + field.getWidth() * 33 / 120f, y = field.getTop() + field.getHeight() * 33 / 120f;
        TestSupport.tap(page, x, y);
        assertEquals(View.GONE, field.getVisibility());
        TestSupport.tap(page, x, y);
        assertEquals(View.VISIBLE, field.getVisibility());

        StoreHaruIconPreviewActivity korean = preview(store, 0);
        // Pack row 0 and pack row 1 each page through 12 icons, while the basic block previews
        // only one.
        assertEquals(12, pager(korean).getAdapter().getCount());
        assertEquals("Pattern 001", text(korean.findViewById(R.id.textView_store_preview_haru_name)));
        pager(korean).setCurrentItem(1);
        TestSupport.settle();
        assertEquals("Pattern 002", text(korean.findViewById(R.id.textView_store_preview_haru_name)));
        assertEquals(12, pager(preview(store, 1)).getAdapter().getCount());
    }

    @Test
    public void aStoreTurnedWhileItsIconLoadsShowsTheMonthsIcon() {
        mDay = TestSupport.openDayView();
        putMonth(mMonth, iconId("002"));
        mDay.findViewById(R.id.imageView_floating_menu_1).performClick();
        mEdit = follow(mDay, EditHaruActivity.class);
        mEdit.findViewById(R.id.imageView_floating_menu_0).performClick();
        TestSupport.settle();
        ActivityController<StoreMainActivity> store = Robolectric.buildActivity(StoreMainActivity.class,
                shadowOf(mEdit).getNextStartedActivity()).setup().recreate();
        TestSupport.settle();
        assertEquals("Pattern 002", text(store.get().findViewById(R.id.textView_store_current_haru)));
    }

    @Test
    public void aTurnedPreviewKeepsShowingItsIcon() {
        mDay = TestSupport.openDayView();
        StoreMainActivity store = openStore();
        ((ListView) store.findViewById(R.id.listView_store_main)).performItemClick(row(store, 0), 0, 0);
        // Built by hand from the intent the store started, rather than through follow, so that the
        // controller can recreate the preview.
        ActivityController<StoreHaruIconPreviewActivity> korean = Robolectric.buildActivity(
                StoreHaruIconPreviewActivity.class, shadowOf(store).getNextStartedActivity()).setup();
        korean.recreate();
        TestSupport.settle();
        // The recreated preview must stay open and draw the first icon's frame on its shown page.
        assertFalse(korean.get().isFinishing());
        View page = shownPage(pager(korean.get()));
        assertEquals("nineglory_koreanpattern_001_frame", drawn(page.findViewById(R.id.imageView_store_preivew_haru_icon_frame)));
    }

    @Test
    public void selectStoresAFreeIconAsTheMonthsButNotAnUnpaidOne() {
        mDay = TestSupport.openDayView();
        for (int year = 2001; year <= 2009; year++)
            putMonth(year + "-01", iconId("clover")); // so that this month's new row gets _id 10
        StoreMainActivity store = openStore();
        StoreHaruIconPreviewActivity korean = preview(store, 0);
        // Before the select, nothing is marked chosen on the preview of pack row 0.
        assertSelected(korean, false);

        select(korean);

        // The select added this month's row with the first Korean icon and empty descriptions, as
        // the _id 10 check shows.
        assertEquals(1, count(HaruContentProvider.CONTENT_URI_MONTH, "_id = 10 and date = '" + mMonth
                + "' and haru_icon_id = " + iconId("001") + " and description1 = '' and description4 = ''"));
        assertSelected(korean, true);
        StoreHaruIconPreviewActivity alice = preview(store, 1);
        select(alice);
        assertEquals("Buy this pack to use its icons.", ShadowToast.getTextOfLatestToast());
        // The refused Alice select added no row and did not change the one stored before it.
        assertEquals(1, count(HaruContentProvider.CONTENT_URI_MONTH, "haru_icon_id = " + iconId("001")));
        assertSelected(alice, false);
    }

    @Test
    public void aPaidAliceIconIsStoredWhenItsPurchaseRowMatchesThePreviewsExtras() {
        mDay = TestSupport.openDayView();
        StoreMainActivity store = openStore();
        // Paying after the store has opened keeps the row paid, since opening the store clears it,
        // as the billing test shows.
        payForAlice();
        ((ListView) store.findViewById(R.id.listView_store_main)).performItemClick(row(store, 1), 1, 1);
        // What the store adds from an owned purchase, which the billing stand-in never has.
        Intent intent = shadowOf(store).getNextStartedActivity().putExtra("ProductID", "haru_icon_pack_haru_alice")
                .putExtra("OrderID", "GPA.1").putExtra("PurchaseState", 0).putExtra("PurchaseToken", "token")
                .putExtra("PurchaseTime", "1700000000000");
        // The activity is built straight from the extended intent so the preview receives the
        // extras added above.
        StoreHaruIconPreviewActivity alice = Robolectric.buildActivity(StoreHaruIconPreviewActivity.class, intent)
                .setup().get();

        select(alice);

        // The chosen Alice icon is now stored as a month's icon.
        assertEquals(1, count(HaruContentProvider.CONTENT_URI_MONTH, "haru_icon_id = " + iconId("miya")));
        assertSelected(alice, true);
    }

    @Test
    public void backAnswers6001AndTheEditDayAndMonthViewsDrawTheChosenIcon() {
        mDay = TestSupport.openDayView();
        StoreMainActivity store = openStore();
        StoreHaruIconPreviewActivity korean = preview(store, 0);
        // Page 2 is the third Korean icon, which the assertions below expect as pattern 003.
        pager(korean).setCurrentItem(2);
        TestSupport.settle();
        select(korean);
        // The preview is closed first so the store is the top screen when its back button is
        // clicked.
        korean.finish();

        store.findViewById(R.id.imageView_floating_menu_1).performClick();
        // The store's back button answers its caller with result code 6001.
        assertEquals(6001, shadowOf(store).getResultCode());
        returnTo(mEdit, store);
        assertEquals("nineglory_koreanpattern_003_frame",
                drawn(mEdit.findViewById(R.id.imageView_edit_haru_haru_icon_frame)));

        mEdit.onBackPressed();
        returnTo(mDay, mEdit);
        // Without this pause and resume the day view would not run its resume path, which redraws
        // its shown page with the new icon.
        pauseAndResume(mDay);
        View page = shownPage((ViewPager) mDay.findViewById(R.id.day_viewPager));
        assertEquals("nineglory_koreanpattern_003_frame", drawn(page.findViewById(R.id.imageView_day_haru_icon_frame)));
        mDay.findViewById(R.id.imageView_floating_menu_2).performClick();
        MonthViewActivity month = follow(mDay, MonthViewActivity.class);
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        View grid = shownPage((ViewPager) month.findViewById(R.id.month_viewPager));
        // DAY_OF_WEEK runs from 1 to 7, so subtracting 1 gives the index of the first-row cell
        // that holds day 1; if the first falls on the fourth day of the week, the cell is
        // imageView_haru_icon_3.
        int cell = grid.getResources().getIdentifier("imageView_haru_icon_" + (first.get(Calendar.DAY_OF_WEEK) - 1),
                "id", month.getPackageName());
        assertEquals(pixel(month, "nineglory_koreanpattern_003_thumb_frame", 20, 20),
                bitmap(grid.findViewById(cell)).getPixel(20, 20));
    }

    /** The day view's edit button, then the edit screen's store button. */
    private StoreMainActivity openStore() {
        // The edit screen is kept in mEdit so later tests can return to it and read its views.
        mDay.findViewById(R.id.imageView_floating_menu_1).performClick();
        mEdit = follow(mDay, EditHaruActivity.class);
        mEdit.findViewById(R.id.imageView_floating_menu_0).performClick();
        // Lets queued work finish before the store's start intent is followed.
        TestSupport.settle();
        return follow(mEdit, StoreMainActivity.class);
    }

    /** The preview of pack row i of the store's list. */
    private static StoreHaruIconPreviewActivity preview(StoreMainActivity store, int i) {
        ((ListView) store.findViewById(R.id.listView_store_main)).performItemClick(row(store, i), i, i);
        // Row i of the list becomes both the position and the id passed to performItemClick.
        return follow(store, StoreHaruIconPreviewActivity.class);
    }

    private static void select(StoreHaruIconPreviewActivity preview) {
        // Settling afterwards lets any queued store or database work finish before callers count
        // rows or read the check mark.
        preview.findViewById(R.id.imageView_store_preview_haru_select).performClick();
        TestSupport.settle();
    }

    private static void assertSelected(StoreHaruIconPreviewActivity preview, boolean selected) {
        // Being selected is judged both by the check image's drawable entry name and by the name
        // text's colour; both must agree.
        assertEquals(selected ? "haru_basic_clover_menu_check_selected" : "haru_basic_clover_menu_check_normal",
                drawn(preview.findViewById(R.id.imageView_store_preview_haru_select)));
        assertEquals(preview.getResources().getColor(selected ? R.color.rgb_store_check_selected
                : R.color.rgb_store_check_normal),
                ((TextView) preview.findViewById(R.id.textView_store_preview_haru_name)).getCurrentTextColor());
    }

    /** A caller's pause and resume around a child screen, as Android gives them. */
    private static void pauseAndResume(Activity activity) {
        // The Instrumentation of Robolectric's activity thread is used so the activity gets its
        // real onPause and onResume callbacks, in that order.
        Instrumentation instrumentation =
                ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
        TestSupport.settle();
    }

    private static View row(StoreMainActivity store, int i) {
        ListView packs = (ListView) store.findViewById(R.id.listView_store_main);
        // populateItems makes the list create its child views; without it getChildAt could return
        // null. Child index i is only the pack row while every row is on screen.
        shadowOf(packs).populateItems();
        return packs.getChildAt(i);
    }

    private static ViewPager pager(Activity preview) {
        // The view id for the preview pager is used as it stands; the previews and the tests above
        // reach their pager through this helper.
        return (ViewPager) preview.findViewById(R.id.store_preivew_viewPager);
    }

    private static Bitmap bitmap(View image) {
        // Only works on an ImageView whose drawable is a BitmapDrawable; any other view or
        // drawable throws a ClassCastException.
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
    }

    private static int pixel(Context context, String drawable, int x, int y) {
        // getIdentifier returns 0 when no drawable has that name, and getDrawable then throws, so
        // a misspelt name fails the test here.
        int id = context.getResources().getIdentifier(drawable, "drawable", context.getPackageName());
        return ((BitmapDrawable) context.getResources().getDrawable(id)).getBitmap().getPixel(x, y);
    }

    private static String drawn(View image) {
        // Compares by resource entry name, which Robolectric's shadow records as the id the
        // drawable was created from.
        return image.getResources().getResourceEntryName(
                shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private void payForAlice() {
        ContentValues paid = new ContentValues();
        paid.put("order_id", "GPA.1");
        paid.put("purchase_state", 0);
        paid.put("purchase_token", "token");
        paid.put("purchase_time", "1700000000000");
        // Writes paid values into the purchase row with _id 2, the same row that UNPAID checks for
        // the cleared state.
        mResolver.update(HaruContentProvider.CONTENT_URI_PURCHASE, paid, "_id = 2", null);
    }

    private void putMonth(String month, int iconId) {
        // Stores the month with four empty descriptions and null for the last argument.
        TestSupport.putMonth(month, iconId, new String[] { "", "", "", "" }, null);
    }

    /** The store's alert (dialog 1818); the progress dialog may have shown after it. */
    private static Dialog alertDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the newest dialog back, so a progress dialog shown later is skipped and
        // the latest dialog with a message view is returned.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).findViewById(R.id.textView_dialog_msg) != null)
                return shown.get(i);
        }
        // Fails the test when no shown dialog has a message view.
        throw new AssertionError("no alert was shown");
    }
}
