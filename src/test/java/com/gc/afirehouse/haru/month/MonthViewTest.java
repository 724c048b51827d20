/*
 * Drives the month view under Robolectric: the day grid on a pager of months, cell thumbnails
 * built from stored day values and plan tints, memo marks, recreation, tapping a day to go back to
 * the day view, the floating menus, the background, the month descriptions screen with memo
 * editing and deleting, and the back-key dialog. Data is put in place through putMonth, putDay and
 * direct memo inserts before the screen opens. cell() and assertGrid share one mapping from day
 * number to grid cell, which puts Sunday in column 0. Result codes are read from each finishing
 * activity and passed on with returnTo.
 */
package com.gc.afirehouse.haru.month;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gc.afirehouse.haru.HaruMainActivity;
import com.gc.afirehouse.haru.R;
import com.gc.afirehouse.haru.TestSupport;
import com.gc.afirehouse.haru.database.HaruContentProvider;
import com.gc.afirehouse.haru.day.DayViewActivity;
import com.gc.afirehouse.haru.guide.UsageGuideActivity;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static com.gc.afirehouse.haru.TestSupport.count;
import static com.gc.afirehouse.haru.TestSupport.follow;
import static com.gc.afirehouse.haru.TestSupport.launchApp;
import static com.gc.afirehouse.haru.TestSupport.openDayView;
import static com.gc.afirehouse.haru.TestSupport.putDay;
import static com.gc.afirehouse.haru.TestSupport.putMonth;
import static com.gc.afirehouse.haru.TestSupport.returnTo;
import static com.gc.afirehouse.haru.TestSupport.settle;
import static com.gc.afirehouse.haru.TestSupport.shownPage;
import static com.gc.afirehouse.haru.TestSupport.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MonthViewTest {

    /**
     * Inserts and updates memo rows directly.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Current month as yyyy-MM, fixed when the test instance is built; tests append -dd to it for
     * day dates.
     */
    private final String thisMonth = new SimpleDateFormat("yyyy-MM").format(Calendar.getInstance().getTime());

    @Before
    public void setUp() {
        TestSupport.queueAsyncTasks();
        // Statics of both views outlive a single test, so they are reset before each one.
        DayViewActivity.mStaticDayFragmentLoadCount = 0;
        MonthViewActivity.mStaticMonthSaveInstance = false;
        MonthViewActivity.mStaticMonthFragmentSaveNumber = 0;
        MonthViewActivity.mStaticMonthFragmentLoadNumber = 0;
    }

    @Test
    public void opensOnTheCurrentMonthWithItsGridThumbnailsAndMemoMarks() {
        // Field 0's plan is tinted red; field 2's plan is empty.
        insertMonth("#FF0000", "run", "read", "", "sleep");
        // Day 05 gets a stored value, whose thumbnail is checked below; day 06 gets none.
        putDay(thisMonth + "-05", 1110);
        // A memo in slot 3 on day 07 is what shows the memo mark there.
        insertMemo(thisMonth + "-07", 3, "dentist");
        MonthViewActivity month = openMonthView(openDayView());
        Calendar c = Calendar.getInstance();

        assertEquals(monthTitle(c), text(month, R.id.textView_month_title));
        assertGrid(month, c);
        View today = cell(month, "layout_day_cell_", c.get(Calendar.DAY_OF_MONTH));
        assertEquals(R.drawable.filled_box_today, shadowOf(today.getBackground()).getCreatedFromResId());
        // today % 28 + 1 always names a different day from 1 to 28, e.g. 28 gives 1 and 5 gives 6,
        // and that cell has no background.
        assertNull(cell(month, "layout_day_cell_", c.get(Calendar.DAY_OF_MONTH) % 28 + 1).getBackground());

        Bitmap frame = drawable(month, R.drawable.haru_basic_clover_thumb_frame);
        Bitmap thumb = ((BitmapDrawable) ((ImageView) cell(month, "imageView_haru_icon_", 5)).getDrawable()).getBitmap();
        // Each quadrant is sampled at its centre: day 5's quadrant 0 is the plan's red tint,
        // quadrant 1 matches thumb_1, and quadrants 2 and 3 show only the frame.
        assertEquals(0xFFFF0000, quadrant(thumb, 0));
        assertEquals(quadrant(drawable(month, R.drawable.haru_basic_clover_thumb_1), 1), quadrant(thumb, 1));
        assertEquals(quadrant(frame, 2), quadrant(thumb, 2));
        assertEquals(quadrant(frame, 3), quadrant(thumb, 3));
        // Day 6 has no stored value, so all four quadrants match the bare frame.
        Bitmap empty = ((BitmapDrawable) ((ImageView) cell(month, "imageView_haru_icon_", 6)).getDrawable()).getBitmap();
        for (int q = 0; q < 4; q++)
            assertEquals(quadrant(frame, q), quadrant(empty, q));

        // Day 7's memo mark shows the dot text; day 6, without a memo, keeps it hidden.
        TextView memoMark = (TextView) cell(month, "textView_day_other_", 7);
        assertEquals(View.VISIBLE, memoMark.getVisibility());
        assertEquals(month.getString(R.string.settings_usage_guide_dot_progress), memoMark.getText().toString());
        assertEquals(View.GONE, cell(month, "textView_day_other_", 6).getVisibility());
    }

    @Test
    public void aRecreatedMonthViewReopensOnItsMonth() {
        DayViewActivity day = openDayView();
        // Started through a controller so the month view can be recreated.
        day.findViewById(R.id.imageView_floating_menu_2).performClick();
        ActivityController<MonthViewActivity> controller = Robolectric.buildActivity(MonthViewActivity.class,
                shadowOf(day).getNextStartedActivity()).setup();
        settle();
        // A swipe of 1 moves one month back; recreation must keep that month, as the checks with c
        // one month earlier show.
        swipe(pager(controller.get()), 1);

        controller.recreate();
        settle();

        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -1);
        assertEquals(monthTitle(c), text(controller.get(), R.id.textView_month_title));
        assertGrid(controller.get(), c);
    }

    @Test
    public void tappingADayOpensThatDayInTheDayView() {
        DayViewActivity day = openDayView();
        MonthViewActivity month = openMonthView(day);
        // Index (1965 - 1960) * 12 + 5 = 65 is year 1965, month index 5, which the checks below
        // read as June.
        pager(month).setCurrentItem((1965 - 1960) * 12 + 5, false);
        settle();

        // Tapping day 10 finishes the month view with result 800; once returned, the day view
        // shows that day.
        cell(month, "layout_day_cell_", 10).performClick();

        assertTrue(month.isFinishing());
        assertEquals(800, shadowOf(month).getResultCode());
        returnTo(day, month);
        Calendar c = Calendar.getInstance();
        c.set(1965, Calendar.JUNE, 10);
        assertEquals(c.get(Calendar.DAY_OF_MONTH) + ". "
                + c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH), dayText(day, R.id.textView_day_title));
        assertEquals("1965.  6.", dayText(day, R.id.textView_day_sub_title));

        // Reopened, the month view shows the current month rather than the day view's month, since
        // cell 3 leads to day 3 of the current month.
        month = openMonthView(day);
        cell(month, "layout_day_cell_", 3).performClick();
        returnTo(day, month);
        c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 3);
        assertEquals("3. " + c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH),
                dayText(day, R.id.textView_day_title));
        // monthTitle has the same form as the day sub-title, so it checks the day's year and
        // month.
        assertEquals(monthTitle(c), dayText(day, R.id.textView_day_sub_title));
    }

    @Test
    public void floatingMenusActOnTheShownMonth() {
        DayViewActivity day = openDayView();
        MonthViewActivity month = openMonthView(day);
        // Every menu below must act on the previous month the pager now shows.
        swipe(pager(month), 1);
        Calendar previous = Calendar.getInstance();
        previous.set(Calendar.DAY_OF_MONTH, 1);
        previous.add(Calendar.MONTH, -1);

        month.findViewById(R.id.imageView_floating_menu_0).performClick();
        assertStarted(month, SharePreviewDialogActivity.class, previous);

        month.findViewById(R.id.imageView_floating_menu_1).performClick();
        EditHaruActivity edit = follow(month, EditHaruActivity.class);
        assertEquals(previous.get(Calendar.MONTH), edit.getIntent().getIntExtra("MONTH", -1));
        // While the edit screen is open a second click starts nothing; after the edit screen's own
        // menu_1 and returnTo it works again.
        month.findViewById(R.id.imageView_floating_menu_1).performClick();
        assertNull(shadowOf(month).getNextStartedActivity());
        edit.findViewById(R.id.imageView_floating_menu_1).performClick();
        settle();
        returnTo(month, edit);
        month.findViewById(R.id.imageView_floating_menu_1).performClick();
        assertStarted(month, EditHaruActivity.class, previous);

        // Both the title text and its icon open the descriptions for the shown month.
        month.findViewById(R.id.textView_floating_title).performClick();
        assertStarted(month, MonthHaruDescriptionsActivity.class, previous);
        month.findViewById(R.id.imageView_floating_title).performClick();
        assertStarted(month, MonthHaruDescriptionsActivity.class, previous);

        // menu_3 returns the pager to the current month.
        month.findViewById(R.id.imageView_floating_menu_3).performClick();
        settle();
        assertEquals(monthTitle(Calendar.getInstance()), text(month, R.id.textView_month_title));

        // menu_2 ends the month view with result 600, which leaves the day view running.
        month.findViewById(R.id.imageView_floating_menu_2).performClick();
        assertTrue(month.isFinishing());
        assertEquals(600, shadowOf(month).getResultCode());
        returnTo(day, month);
        assertFalse(day.isFinishing());
    }

    @Test
    public void theBackgroundIsSetFromTheMonthsBgId() {
        // A null tint; only the row's presence matters for the background check.
        insertMonth(null, "run", "", "", "");

        MonthViewActivity month = openMonthView(openDayView());

        assertEquals(R.drawable.backrepeat, shadowOf(month.findViewById(R.id.layout_month_full).getBackground())
                .getCreatedFromResId());
    }

    @Test
    public void monthDescriptionsShowPlansAndEditOrDeleteMemos() {
        insertMonth("#FF0000", "run", "", "", "");
        // Day 03 gets memo2 b, then the update adds memo1 a to that same row; day 01 gets memo4 c.
        // That makes three memos on two rows.
        insertMemo(thisMonth + "-03", 2, "b");
        resolver.update(HaruContentProvider.CONTENT_URI_MEMO, memo(1, "a"), "date = '" + thisMonth + "-03'", null);
        insertMemo(thisMonth + "-01", 4, "c");
        MonthViewActivity month = openMonthView(openDayView());
        month.findViewById(R.id.textView_floating_title).performClick();
        MonthHaruDescriptionsActivity descriptions = Robolectric.buildActivity(MonthHaruDescriptionsActivity.class,
                shadowOf(month).getNextStartedActivity()).setup().get();
        ListView memos = (ListView) descriptions.findViewById(R.id.listView_month_memo);
        // After the background work alone the memo list is still empty; settle fills it.
        TestSupport.runBackgroundWork();
        assertEquals(0, memos.getAdapter().getCount());
        settle();

        ListView plans = (ListView) descriptions.findViewById(android.R.id.list);
        shadowOf(plans).populateItems();
        assertEquals(4, plans.getChildCount());
        assertEquals("run", rowText(plans, 0, R.id.textView_month_haru_description));
        assertEquals(descriptions.getString(R.string.store_auto_description),
                rowText(plans, 1, R.id.textView_month_haru_description));
        ImageView field0 = (ImageView) plans.getChildAt(0).findViewById(R.id.imageView_month_haru_desc_icon_field);
        // Field 0 uses thumb_0 with a colour filter from its tint; field 1 has no tint and no
        // filter.
        assertEquals(R.drawable.haru_basic_clover_thumb_0, shadowOf(field0.getDrawable()).getCreatedFromResId());
        assertNotNull(field0.getColorFilter());
        assertNull(((ImageView) plans.getChildAt(1).findViewById(R.id.imageView_month_haru_desc_icon_field))
                .getColorFilter());

        shadowOf(memos).populateItems();
        assertEquals(3, memos.getChildCount());
        // Memos list by date, then slot: day 01 memo 4, then day 03 memo 1 and memo 2, each titled
        // date, Memo n with its text as subtitle.
        assertEquals(thisMonth + "-01, Memo 4", rowText(memos, 0, R.id.tv_month_memo_title));
        assertEquals(thisMonth + "-03, Memo 1", rowText(memos, 1, R.id.tv_month_memo_title));
        assertEquals("b", rowText(memos, 2, R.id.tv_month_memo_subtitle));

        // Editing the second entry changes memo1 on day 03 to A and leaves memo2 b in place.
        memos.performItemClick(memos.getChildAt(1), 1, 1);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.editText_sns_message)).setText("A");
        edit.findViewById(R.id.btn_sns_ok).performClick();
        settle();
        assertEquals(1, count(HaruContentProvider.CONTENT_URI_MEMO,
                "date = '" + thisMonth + "-03' and memo1 = 'A' and memo2 = 'b'"));

        View row = memos.getChildAt(0);
        // Long-pressing the first entry deletes day 01's memo4, which blanks it to an empty string
        // instead of removing the row.
        TestSupport.longPress(memos, memos.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        TestSupport.runBackgroundWork();
        // Until settle runs, the adapter still holds three entries.
        assertEquals(3, memos.getAdapter().getCount());
        settle();
        shadowOf(memos).populateItems();
        assertEquals(1, count(HaruContentProvider.CONTENT_URI_MEMO, "date = '" + thisMonth + "-01' and memo4 = ''"));
        // Two entries remain, and the edited A now comes first.
        assertEquals(2, memos.getChildCount());
        assertEquals("A", rowText(memos, 0, R.id.tv_month_memo_subtitle));

        descriptions.findViewById(R.id.tv_settings_usage_guide_display).performClick();
        assertEquals(UsageGuideActivity.class.getName(),
                shadowOf(descriptions).getNextStartedActivity().getComponent().getClassName());

        // One month back holds no memos, so the new descriptions screen hides the memo list.
        swipe(pager(month), 1);
        month.findViewById(R.id.textView_floating_title).performClick();
        MonthHaruDescriptionsActivity noMemos = follow(month, MonthHaruDescriptionsActivity.class);
        assertEquals(View.GONE, noMemos.findViewById(R.id.listView_month_memo).getVisibility());
    }

    @Test
    public void backAsksAndOkClosesTheMonthTheDayViewAndTheApp() {
        HaruMainActivity main = launchApp();
        DayViewActivity day = follow(main, DayViewActivity.class);
        MonthViewActivity month = openMonthView(day);

        // Cancel dismisses the back dialog and keeps the month view.
        month.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_dialog_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(month.isFinishing());

        month.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        assertTrue(month.isFinishing());
        // OK ends the month view with 700; handing that to the day view finishes it, and passing
        // the day view's result on finishes the main activity.
        assertEquals(700, shadowOf(month).getResultCode());
        returnTo(day, month);
        assertTrue(day.isFinishing());
        returnTo(main, day);
        assertTrue(main.isFinishing());
    }

    private MonthViewActivity openMonthView(DayViewActivity day) {
        // menu_2 on the day view starts the month view, which follow then opens.
        day.findViewById(R.id.imageView_floating_menu_2).performClick();
        return follow(day, MonthViewActivity.class);
    }

    /** Day 1 sits in its weekday's column, the month's days follow, the other cells stay blank. */
    private static void assertGrid(MonthViewActivity month, Calendar shown) {
        Calendar first = (Calendar) shown.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        int last = first.getActualMaximum(Calendar.DAY_OF_MONTH);
        // The grid has 42 cells, six rows of seven. Day d sits at cell n = d + DAY_OF_WEEK - 2,
        // with Sunday as 1: for a month starting on a Wednesday (4), cell 3 holds day 1 and cells
        // 0 to 2 stay blank.
        for (int n = 0; n < 42; n++) {
            int d = n - (first.get(Calendar.DAY_OF_WEEK) - 1) + 1;
            TextView number = (TextView) shownPage(pager(month)).findViewById(id(month, "textView_day_number_" + n));
            assertEquals("cell " + n, d >= 1 && d <= last ? String.valueOf(d) : "", number.getText().toString());
        }
    }

    private static View cell(MonthViewActivity month, String prefix, int day) {
        Calendar first = Calendar.getInstance();
        int shown = pager(month).getCurrentItem();
        // Turns the page index back into year 1960 + index / 12 and month index % 12, day 1, so
        // the mapping follows whichever month is shown.
        first.set(1960 + shown / 12, shown % 12, 1);
        // Same mapping as assertGrid: a Wednesday start with day 10 gives cell 4 - 2 + 10 = 12.
        return shownPage(pager(month)).findViewById(id(month, prefix + (first.get(Calendar.DAY_OF_WEEK) - 2 + day)));
    }

    private static int id(MonthViewActivity month, String name) {
        return month.getResources().getIdentifier(name, "id", month.getPackageName());
    }

    private static int quadrant(Bitmap bitmap, int q) {
        // Samples the pixel at the centre of quadrant q, e.g. q = 3 on a 100-pixel square reads
        // (75, 75).
        return bitmap.getPixel(bitmap.getWidth() * (q % 2 == 0 ? 1 : 3) / 4, bitmap.getHeight() * (q < 2 ? 1 : 3) / 4);
    }

    private static Bitmap drawable(MonthViewActivity month, int id) {
        // Expects the resource to decode to a BitmapDrawable so its pixels can be compared.
        return ((BitmapDrawable) month.getResources().getDrawable(id)).getBitmap();
    }

    private static void assertStarted(MonthViewActivity month, Class<?> screen, Calendar shown) {
        // getNextStartedActivity takes the next started intent off Robolectric's record, so each
        // call checks a different start.
        Intent intent = shadowOf(month).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(shown.get(Calendar.YEAR), intent.getIntExtra("YEAR", 0));
        assertEquals(shown.get(Calendar.MONTH), intent.getIntExtra("MONTH", -1));
    }

    private static String rowText(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static String monthTitle(Calendar c) {
        return c.get(Calendar.YEAR) + ".  " + (c.get(Calendar.MONTH) + 1) + ".";
    }

    private static ViewPager pager(MonthViewActivity month) {
        return (ViewPager) month.findViewById(R.id.month_viewPager);
    }

    private static String text(MonthViewActivity month, int id) {
        return ((TextView) shownPage(pager(month)).findViewById(id)).getText().toString();
    }

    private static String dayText(DayViewActivity day, int id) {
        return ((TextView) shownPage((ViewPager) day.findViewById(R.id.day_viewPager)).findViewById(id))
                .getText().toString();
    }

    private void insertMonth(String tint1, String... descriptions) {
        // Only field 0 can take a tint; the other three stay null.
        putMonth(thisMonth, 1, descriptions, new String[] { tint1, null, null, null });
    }

    private void insertMemo(String date, int slot, String text) {
        // Writes one memo slot plus the date as a new memo row.
        ContentValues values = memo(slot, text);
        values.put("date", date);
        resolver.insert(HaruContentProvider.CONTENT_URI_MEMO, values);
    }

    private static ContentValues memo(int slot, String text) {
        // Holds only memoN, so it also serves as update values that leave the other slots alone.
        ContentValues values = new ContentValues();
        values.put("memo" + slot, text);
        return values;
    }
}
