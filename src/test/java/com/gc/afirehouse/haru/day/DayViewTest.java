/*
 * Drives the day view under Robolectric: a pager of days, its title and sub-title text, tapping
 * the four icon fields to toggle and store a day's stamps, the floating menus that start other
 * screens with YEAR and MONTH extras, the back-key dialog, the one-time usage guide, and the
 * descriptions dialog that edits memos. Every view check reads from the page the pager currently
 * shows, through TestSupport.shownPage. Tests call settle after changing pages or clicking so the
 * expected view state is in place before asserting. Stored results are checked through the content
 * provider, with dayRow folding a day row into one comparable string.
 */
package com.gc.afirehouse.haru.day;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gc.afirehouse.haru.HaruMainActivity;
import com.gc.afirehouse.haru.R;
import com.gc.afirehouse.haru.TestSupport;
import com.gc.afirehouse.haru.database.HaruContentProvider;
import com.gc.afirehouse.haru.guide.UsageGuideActivity;
import com.gc.afirehouse.haru.month.MonthViewActivity;
import com.gc.afirehouse.haru.settings.EditHaruActivity;
import com.gc.afirehouse.haru.share.SharePreviewDialogActivity;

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
import java.util.Locale;

import static com.gc.afirehouse.haru.TestSupport.count;
import static com.gc.afirehouse.haru.TestSupport.follow;
import static com.gc.afirehouse.haru.TestSupport.launchApp;
import static com.gc.afirehouse.haru.TestSupport.openDayView;
import static com.gc.afirehouse.haru.TestSupport.putMonth;
import static com.gc.afirehouse.haru.TestSupport.returnTo;
import static com.gc.afirehouse.haru.TestSupport.settle;
import static com.gc.afirehouse.haru.TestSupport.shownPage;
import static com.gc.afirehouse.haru.TestSupport.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DayViewTest {

    /**
     * Reads provider rows to confirm what taps and dialogs stored.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void setUp() {
        TestSupport.queueAsyncTasks();
        // These static fields outlive a single test, so they are reset here; otherwise a page
        // saved or counted in one test would carry into the next.
        DayViewActivity.mStaticDaySaveInstance = false;
        DayViewActivity.mStaticDayFragmentSaveNumber = 0;
        DayViewActivity.mStaticDayFragmentLoadNumber = 0;
        DayViewActivity.mStaticDayFragmentLoadCount = 0;
    }

    @Test
    public void opensOnTodayAndSwipesToNeighbouringDays() {
        DayViewActivity day = openDayView();
        Calendar c = Calendar.getInstance();

        assertEquals(title(c), text(day, R.id.textView_day_title));
        assertEquals(subTitle(c), text(day, R.id.textView_day_sub_title));

        // Per the assertion that follows, a swipe of -1 moves to the next day and a swipe of 1 to
        // the previous one.
        swipe(pager(day), -1);
        c.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(title(c), text(day, R.id.textView_day_title));
        swipe(pager(day), 1);
        swipe(pager(day), 1);
        // c is tomorrow at this point; two swipes back land on yesterday, hence -2.
        c.add(Calendar.DAY_OF_MONTH, -2);
        assertEquals(title(c), text(day, R.id.textView_day_title));
        assertEquals(subTitle(c), text(day, R.id.textView_day_sub_title));
    }

    @Test
    public void pagesRunFromTheFirstDayOf1960ToTheLastDayOf2060() {
        ViewPager pager = pager(openDayView());

        pager.setCurrentItem(0, false);
        settle();
        // Page 0 and the last page are the two ends of the adapter's range; the expected strings
        // show the title's day-number-then-weekday form and the sub-title's year, dot, two spaces,
        // month form.
        assertEquals("1. Friday", text(pager, R.id.textView_day_title));
        assertEquals("1960.  1.", text(pager, R.id.textView_day_sub_title));
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        settle();
        assertEquals("31. Friday", text(pager, R.id.textView_day_title));
        assertEquals("2060.  12.", text(pager, R.id.textView_day_sub_title));
    }

    @Test
    public void aRecreatedDayViewReopensOnItsPageWithItsDates() {
        // Built through a controller rather than TestSupport.openDayView so the same activity can
        // be recreated later; the intent is whatever the launched main activity started next.
        ActivityController<DayViewActivity> controller = Robolectric.buildActivity(DayViewActivity.class,
                shadowOf(launchApp()).getNextStartedActivity()).setup();
        settle();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -40);
        // One page is one day, so moving 40 pages back shows the date 40 days ago, matching c.
        pager(controller.get()).setCurrentItem(pager(controller.get()).getCurrentItem() - 40, false);
        settle();

        // recreate tears the activity down and builds a new one; the checks below expect it to
        // reopen on the page 40 days back, not on today.
        controller.recreate();
        settle();

        DayViewActivity day = controller.get();
        assertEquals(title(c), text(day, R.id.textView_day_title));
        assertEquals(subTitle(c), text(day, R.id.textView_day_sub_title));
        // The date mapping must still hold after recreation: one more step back shows 41 days ago.
        swipe(pager(day), 1);
        c.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(title(c), text(day, R.id.textView_day_title));
    }

    @Test
    public void tappingAFieldWithAPlanTogglesAndStoresIt() {
        // Gives the current month plans for fields 0, 1 and 3; field 2's plan is empty.
        insertMonth("run", "read", "", "sleep");
        DayViewActivity day = openDayView();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());

        // dayRow then reads 1:0100:stamp:null, meaning one row, haru_value 100 padded to four
        // digits, a timestamp in date_field2 and nothing yet in date_field4. Field i's stamp goes
        // to date_field(i+1), as these two checked columns show.
        tapField(day, 1);
        assertEquals(View.VISIBLE, field(day, 1).getVisibility());
        assertEquals("1:0100:stamp:null", dayRow(today));
        tapField(day, 3);
        assertEquals("1:0101:stamp:stamp", dayRow(today));
        // A second tap on field 1 hides it again and the value drops to 0001; date_field2 then
        // holds the timestamp prefixed with undo_ instead of turning null.
        tapField(day, 1);
        assertEquals(View.GONE, field(day, 1).getVisibility());
        assertEquals("1:0001:undo:stamp", dayRow(today));

        // Launching anew rebuilds the day view from stored rows, so field visibility must survive
        // without the first activity.
        DayViewActivity again = follow(launchApp(), DayViewActivity.class);
        assertEquals(View.GONE, field(again, 1).getVisibility());
        assertEquals(View.VISIBLE, field(again, 3).getVisibility());
    }

    @Test
    public void tappingAFieldWithoutAPlanOpensTheEditScreen() {
        insertMonth("run", "read", "", "sleep");
        DayViewActivity day = openDayView();
        Calendar c = Calendar.getInstance();

        // Field 2 has no plan, so the tap shows a toast and starts EditHaruActivity for the shown
        // month instead of toggling.
        tapField(day, 2);

        assertEquals(day.getString(R.string.toast_setup_haru), ShadowToast.getTextOfLatestToast());
        Intent edit = shadowOf(day).getNextStartedActivity();
        assertEquals(EditHaruActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(c.get(Calendar.YEAR), edit.getIntExtra("YEAR", 0));
        // MONTH is compared with Calendar.MONTH, which counts from 0, and defaults to -1 so a
        // missing extra cannot pass as January.
        assertEquals(c.get(Calendar.MONTH), edit.getIntExtra("MONTH", -1));
        assertEquals(View.GONE, field(day, 2).getVisibility());

        // Moves to day 1 of the next month: the offset is the days left in this month plus one,
        // e.g. day 18 of a 31-day month gives 31 - 18 + 1 = 14 pages.
        pager(day).setCurrentItem(pager(day).getCurrentItem() + c.getActualMaximum(Calendar.DAY_OF_MONTH)
                - c.get(Calendar.DAY_OF_MONTH) + 1, false);
        settle();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, 1);
        // The next month has no plans inserted, so even field 0 leads to the edit screen; that tap
        // makes the second toast.
        tapField(day, 0);
        assertEquals(2, ShadowToast.shownToastCount());
        edit = shadowOf(day).getNextStartedActivity();
        assertEquals(EditHaruActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(c.get(Calendar.MONTH), edit.getIntExtra("MONTH", -1));
        // Neither tap stored anything, so no day row exists.
        assertEquals(0, count(HaruContentProvider.CONTENT_URI_DAY, null));
    }

    @Test
    public void floatingMenusActOnTheShownDay() {
        DayViewActivity day = openDayView();
        Calendar last = Calendar.getInstance();
        int lastDay = last.getActualMaximum(Calendar.DAY_OF_MONTH);
        ViewPager pager = pager(day);
        // Moves to the last day of the current month, lastDay minus today's day pages ahead, e.g.
        // 31 - 18 = 13.
        pager.setCurrentItem(pager.getCurrentItem() + lastDay - last.get(Calendar.DAY_OF_MONTH), false);
        settle();
        last.set(Calendar.DAY_OF_MONTH, lastDay);

        // The floating title starts the descriptions dialog for the shown day, with DAY alongside
        // YEAR and MONTH.
        day.findViewById(R.id.textView_floating_title).performClick();
        Intent descriptions = shadowOf(day).getNextStartedActivity();
        assertEquals(DayHaruDescriptionsDialogActivity.class.getName(), descriptions.getComponent().getClassName());
        assertDate(last, descriptions);
        assertEquals(lastDay, descriptions.getIntExtra("DAY", 0));

        day.findViewById(R.id.imageView_floating_menu_0).performClick();
        Intent share = shadowOf(day).getNextStartedActivity();
        assertEquals(SharePreviewDialogActivity.class.getName(), share.getComponent().getClassName());
        assertDate(last, share);

        day.findViewById(R.id.imageView_floating_menu_1).performClick();
        // While the edit screen obtained here is open, a second click on the same button starts
        // nothing.
        EditHaruActivity edit = follow(day, EditHaruActivity.class);
        assertDate(last, edit.getIntent());
        day.findViewById(R.id.imageView_floating_menu_1).performClick();
        assertNull(shadowOf(day).getNextStartedActivity());
        // After the edit screen's own menu_1 is clicked and returnTo hands control back, the day
        // view's button starts the edit screen again.
        edit.findViewById(R.id.imageView_floating_menu_1).performClick();
        settle();
        returnTo(day, edit);
        day.findViewById(R.id.imageView_floating_menu_1).performClick();
        assertEquals(EditHaruActivity.class.getName(),
                shadowOf(day).getNextStartedActivity().getComponent().getClassName());

        // menu_3 jumps from the month's last day back to today's page.
        day.findViewById(R.id.imageView_floating_menu_3).performClick();
        settle();
        assertEquals(title(Calendar.getInstance()), text(day, R.id.textView_day_title));

        day.findViewById(R.id.imageView_floating_menu_2).performClick();
        assertEquals(MonthViewActivity.class.getName(),
                shadowOf(day).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksAndOkClosesTheAppCancelStays() {
        HaruMainActivity main = launchApp();
        DayViewActivity day = follow(main, DayViewActivity.class);

        // Back asks first through a dialog; cancel dismisses it and leaves the day view running.
        day.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_dialog_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(day.isFinishing());

        day.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        // OK finishes the day view with result code 101, and delivering that to the main activity
        // finishes it too.
        assertTrue(day.isFinishing());
        assertEquals(101, shadowOf(day).getResultCode());
        returnTo(main, day);
        assertTrue(main.isFinishing());
    }

    @Test
    public void theUsageGuideOpensOnlyOnTheFirstStart() {
        // The first open is the app's first start; only the second launch is checked.
        openDayView();

        DayViewActivity second = follow(launchApp(), DayViewActivity.class);

        // Nothing is started from the second day view, so the guide does not appear again.
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void dayDescriptionsShowPlansAndKeepMemos() {
        // Only field 0 has a plan, so rows 1 to 3 show other text.
        insertMonth("run", "", "", "");
        DayViewActivity day = openDayView();
        day.findViewById(R.id.imageView_floating_title).performClick();
        DayHaruDescriptionsDialogActivity descriptions = Robolectric.buildActivity(
                DayHaruDescriptionsDialogActivity.class, shadowOf(day).getNextStartedActivity()).setup().get();
        ListView list = (ListView) descriptions.findViewById(android.R.id.list);
        // The list stays empty after the background work alone; rows appear only once settle has
        // run, which this check pins down.
        TestSupport.runBackgroundWork();
        assertEquals(0, list.getAdapter().getCount());
        settle();
        // populateItems lays out the list's children so getChildAt can reach each row.
        shadowOf(list).populateItems();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());

        assertEquals(4, list.getChildCount());
        assertEquals("run", rowText(list, 0, R.id.textView_day_haru_description));
        // Row 3's plan is empty, so it shows the store_auto_description string instead.
        assertEquals(descriptions.getString(R.string.store_auto_description),
                rowText(list, 3, R.id.textView_day_haru_description));
        // Row 2's icon is the drawable haru_basic_clover_2.
        assertEquals(R.drawable.haru_basic_clover_2, shadowOf(((ImageView) list.getChildAt(2)
                .findViewById(R.id.imageView_day_haru_desc_icon_field)).getDrawable()).getCreatedFromResId());

        writeMemo(list, 1, "call mum");
        assertEquals(1, count(HaruContentProvider.CONTENT_URI_MEMO, "date = '" + today + "' and memo2 = 'call mum'"));
        // Writing the same row again updates the day's memo row instead of adding one: one memo
        // row in all, holding the newer text.
        writeMemo(list, 1, "call dad");
        assertEquals(1, count(HaruContentProvider.CONTENT_URI_MEMO, "date = '" + today + "' and memo2 = 'call dad'"));
        assertEquals(1, count(HaruContentProvider.CONTENT_URI_MEMO, null));
        assertEquals("call dad", rowText(list, 1, R.id.textView_day_haru_memo));

        // Row 0 has no memo, so a long click leaves no dialog showing.
        list.getChildAt(0).performLongClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        View row = list.getChildAt(1);
        // A touch-driven long press at row 1's centre, in list coordinates, opens the delete
        // dialog.
        TestSupport.longPress(list, list.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        settle();
        shadowOf(list).populateItems();
        // Deleting blanks memo2 to an empty string while the row stays, and the memo text view is
        // hidden.
        assertEquals(1, count(HaruContentProvider.CONTENT_URI_MEMO, "memo2 = ''"));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.textView_day_haru_memo).getVisibility());

        descriptions.findViewById(R.id.tv_settings_usage_guide_display).performClick();
        assertEquals(UsageGuideActivity.class.getName(),
                shadowOf(descriptions).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Clicks the row to open the memo dialog, types the text and confirms; settle and
     * populateItems then refresh the list so later row reads see the new text.
     */
    private void writeMemo(ListView list, int row, String memo) {
        list.performItemClick(list.getChildAt(row), row, row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText_sns_message)).setText(memo);
        dialog.findViewById(R.id.btn_sns_ok).performClick();
        settle();
        shadowOf(list).populateItems();
    }

    private static String rowText(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private void insertMonth(String... descriptions) {
        putMonth(new SimpleDateFormat("yyyy-MM").format(Calendar.getInstance().getTime()), 1, descriptions, null);
    }

    /** "rows:haru_value:date_field2:date_field4", the stamps reduced to stamp / undo / null. */
    private String dayRow(String date) {
        // Expects a row for the date to exist; the leading count shows whether taps created more
        // than one row for it.
        Cursor cursor = resolver.query(HaruContentProvider.CONTENT_URI_DAY,
                new String[] { "haru_value", "date_field2", "date_field4" }, "date = '" + date + "'", null, null);
        try {
            cursor.moveToFirst();
            return cursor.getCount() + ":" + String.format("%04d", cursor.getInt(0)) + ":"
                    + stamp(cursor.getString(1)) + ":" + stamp(cursor.getString(2));
        } finally {
            cursor.close();
        }
    }

    /**
     * Reduces a yyyy-MM-dd_HH-mm-ss timestamp to stamp, the same with an undo_ prefix to undo,
     * null to the text null, and keeps anything else as is, so assertions need no clock.
     */
    private static String stamp(String value) {
        if (value == null)
            return "null";
        return value.matches("undo_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d") ? "undo"
                : value.matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d") ? "stamp" : value;
    }

    private static void assertDate(Calendar expected, Intent intent) {
        // YEAR defaults to 0 so a missing extra fails the check.
        assertEquals(expected.get(Calendar.YEAR), intent.getIntExtra("YEAR", 0));
        assertEquals(expected.get(Calendar.MONTH), intent.getIntExtra("MONTH", -1));
    }

    private static ViewPager pager(DayViewActivity day) {
        return (ViewPager) day.findViewById(R.id.day_viewPager);
    }

    private static String text(DayViewActivity day, int id) {
        return text(pager(day), id);
    }

    private static String text(ViewPager pager, int id) {
        return ((TextView) shownPage(pager).findViewById(id)).getText().toString();
    }

    private static View field(DayViewActivity day, int i) {
        // Looks up the field view by resource name, imageView_day_haru_icon_field_ plus i, on the
        // page now shown.
        return shownPage(pager(day)).findViewById(day.getResources().getIdentifier(
                "imageView_day_haru_icon_field_" + i, "id", day.getPackageName()));
    }

    private static String title(Calendar c) {
        // Weekday names are taken in English, matching expected strings such as 1. Friday.
        return c.get(Calendar.DAY_OF_MONTH) + ". " + c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG,
                Locale.ENGLISH);
    }

    private static String subTitle(Calendar c) {
        // Month is shown counting from 1 although Calendar counts from 0, with two spaces after
        // the year's dot.
        return c.get(Calendar.YEAR) + ".  " + (c.get(Calendar.MONTH) + 1) + ".";
    }

    /** A tap at the middle of quadrant i of the icon square, sent to the layout holding the fields. */
    private static void tapField(DayViewActivity day, int i) {
        // Quadrants run 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right: even i takes the
        // left quarter line, i below 2 the top one. The frame's width serves for both axes, and
        // its left and top shift the point into the parent's coordinates, where the tap is sent.
        View frame = shownPage(pager(day)).findViewById(R.id.imageView_day_haru_icon_frame);
        float side = frame.getWidth();
        TestSupport.tap((ViewGroup) frame.getParent(), frame.getLeft() + side * (i % 2 == 0 ? 0.25f : 0.75f),
                frame.getTop() + side * (i < 2 ? 0.25f : 0.75f));
    }
}
