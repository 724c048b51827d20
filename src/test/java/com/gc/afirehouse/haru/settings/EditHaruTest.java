/*
 * Robolectric tests of EditHaruActivity, the screen that edits the current month's plans, reached
 * from the day view's floating_menu_1 or from the month view. Each test opens the day view through
 * TestSupport and may seed this month's row with putMonth. It then drives the edit screen with
 * clicks, typed text and taps on the icon, and checks drawables, tints, toasts, result codes and
 * rows of the month table. After actions that save, the tests call TestSupport.settle before
 * reading the table or the toast. Views are looked up by id name, so loops can build ids from a
 * field index.
 */
package com.gc.afirehouse.haru.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gc.afirehouse.haru.R;
import com.gc.afirehouse.haru.TestSupport;
import com.gc.afirehouse.haru.database.HaruContentProvider;
import com.gc.afirehouse.haru.day.DayHaruDescriptionsDialogActivity;
import com.gc.afirehouse.haru.day.DayViewActivity;
import com.gc.afirehouse.haru.month.MonthHaruDescriptionsActivity;
import com.gc.afirehouse.haru.month.MonthViewActivity;
import com.gc.afirehouse.haru.store.StoreHaruIconPreviewActivity;
import com.gc.afirehouse.haru.store.StoreMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static com.gc.afirehouse.haru.TestSupport.count;
import static com.gc.afirehouse.haru.TestSupport.follow;
import static com.gc.afirehouse.haru.TestSupport.iconId;
import static com.gc.afirehouse.haru.TestSupport.returnTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditHaruTest {

    /**
     * Formatted like "2015-08", which is the form matched against the month table's date column
     * and shown by the store. JUnit makes a new instance for each test, so this is the month when
     * that test starts.
     */
    private final String mMonth = new SimpleDateFormat("yyyy-MM").format(Calendar.getInstance().getTime());
    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    private DayViewActivity mDay;

    @Before
    public void setUp() {
        TestSupport.queueAsyncTasks();
    }

    @Test
    public void opensForTheCallersMonthWithItsIconDescriptionsAndTints() {
        mDay = TestSupport.openDayView();
        // The screen must load this row: icon set 002, with field 0 described "Run" and tinted
        // #3949AB.
        putMonth(iconId("002"), "Run", "#3949AB");

        EditHaruActivity edit = openEdit();

        Calendar today = Calendar.getInstance();
        // The title is the year, a dot, the unpadded month, a dot and " Plans". In August 2015
        // Calendar.MONTH is 7, which gives "2015.8. Plans".
        assertEquals(today.get(Calendar.YEAR) + "." + (today.get(Calendar.MONTH) + 1) + ". Plans",
                text(edit, "textView_floating_title"));
        // Icon id "002" draws the nineglory_koreanpattern_002_ resources. Each of the four fields
        // has an icon layer, a thumbnail frame and a thumbnail layer, each checked by resource
        // entry name.
        String icon = "nineglory_koreanpattern_002_";
        assertEquals(icon + "frame", drawn(edit, "imageView_edit_haru_haru_icon_frame"));
        for (int i = 0; i < 4; i++) {
            assertEquals(icon + i, drawn(edit, "imageView_edit_haru_haru_icon_field_" + i));
            assertEquals(icon + "thumb_frame", drawn(edit, "imageView_edit_haru_description_frame_" + i));
            assertEquals(icon + "thumb_" + i, drawn(edit, "imageView_edit_haru_description_field_" + i));
        }
        assertEquals("Run", text(edit, "editText_edit_haru_description_0"));
        assertEquals("", text(edit, "editText_edit_haru_description_1"));
        // The row's "#3949AB" becomes the opaque ARGB 0xFF3949AB, applied with SRC_ATOP to both
        // the icon field and its thumbnail.
        assertEquals(tint(0xFF3949AB), image(edit, "imageView_edit_haru_haru_icon_field_0").getColorFilter());
        assertEquals(tint(0xFF3949AB), image(edit, "imageView_edit_haru_description_field_0").getColorFilter());
    }

    @Test
    public void backInsertsTheMonthAndTheDayViewShowsIt() {
        mDay = TestSupport.openDayView();
        EditHaruActivity edit = openEdit();

        type(edit, 0, "Run");
        // On the edit screen, floating_menu_1 saves and closes. The save is not finished until
        // settle runs, so the checks come after it.
        edit.findViewById(R.id.imageView_floating_menu_1).performClick();
        TestSupport.settle();

        assertEquals("Saved this month's plans.", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
        // The day-view path gives 1001; the month-view path in the next test gives 2001.
        assertEquals(1001, shadowOf(edit).getResultCode());
        // With no row seeded, the screen inserts one. The icon defaults to the clover, untouched
        // descriptions are stored empty and untouched tints are stored as #FFFFFF.
        assertEquals(1, count(HaruContentProvider.CONTENT_URI_MONTH, "date = '" + mMonth + "' and haru_icon_id = "
                + iconId("clover") + " and description1 = 'Run' and description2 = ''"
                + " and tint_color1 = '#FFFFFF' and tint_color4 = '#FFFFFF'"));
        // returnTo hands the result back to the day view. Its title then opens the plans dialog,
        // which must list the saved description in row 0.
        returnTo(mDay, edit);
        mDay.findViewById(R.id.textView_floating_title).performClick();
        DayHaruDescriptionsDialogActivity plans = follow(mDay, DayHaruDescriptionsDialogActivity.class);
        assertEquals("Run", rowText(plans, 0, R.id.textView_day_haru_description));
    }

    @Test
    public void backFinishesAtOnceWithNothingEnteredAndUpdatesAChangedMonthFromTheMonthView() {
        mDay = TestSupport.openDayView();
        EditHaruActivity edit = openEdit();
        // Backing out with nothing typed and no row in the table finishes with no toast and writes
        // nothing. count with a null selection counts every row.
        edit.onBackPressed();
        TestSupport.settle();
        assertEquals(1001, shadowOf(edit).getResultCode());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(HaruContentProvider.CONTENT_URI_MONTH, null));

        returnTo(mDay, edit);
        // The row is seeded after returning, so the screen opened through the month view's
        // floating_menu_1 edits an existing row.
        putMonth(iconId("clover"), "Run", "#FFFFFF");
        mDay.findViewById(R.id.imageView_floating_menu_2).performClick();
        MonthViewActivity month = follow(mDay, MonthViewActivity.class);
        month.findViewById(R.id.imageView_floating_menu_1).performClick();
        edit = follow(month, EditHaruActivity.class);
        type(edit, 1, "Swim");
        edit.onBackPressed();
        TestSupport.settle();

        assertEquals("Updated this month's plans.", ShadowToast.getTextOfLatestToast());
        assertEquals(2001, shadowOf(edit).getResultCode());
        // The one row keeps "Run" and gains "Swim" in description2, so the update rewrites the row
        // instead of adding a second one.
        assertEquals(1, count(HaruContentProvider.CONTENT_URI_MONTH, "description1 = 'Run' and description2 = 'Swim'"));
        returnTo(month, edit);
        month.findViewById(R.id.textView_floating_title).performClick();
        MonthHaruDescriptionsActivity plans = follow(month, MonthHaruDescriptionsActivity.class);
        assertEquals("Swim", rowText(plans, 1, R.id.textView_month_haru_description));
    }

    @Test
    public void clearButtonEmptiesItsDescriptionAndShowsAgainWhenTyping() {
        mDay = TestSupport.openDayView();
        putMonth(iconId("clover"), "Run", "#FFFFFF");
        EditHaruActivity edit = openEdit();
        // A clear button shows only while its description has text. Field 0 was seeded with "Run";
        // field 1 is empty.
        View clear = edit.findViewById(R.id.imageView_edit_haru_description_clear_0);
        assertEquals(View.VISIBLE, clear.getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.imageView_edit_haru_description_clear_1).getVisibility());

        clear.performClick();
        assertEquals("", text(edit, "editText_edit_haru_description_0"));
        assertEquals(View.GONE, clear.getVisibility());

        // Setting text with no click brings the button back, so its visibility follows text
        // changes.
        type(edit, 0, "Walk");
        assertEquals(View.VISIBLE, clear.getVisibility());
    }

    @Test
    public void aTappedFieldTakesThePickedTintAndSavesIt() {
        mDay = TestSupport.openDayView();
        EditHaruActivity edit = openEdit();

        // tapField(edit, 1) taps the centre of the top-right quadrant.
        tapField(edit, 1);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof ColorPicker);
        // The picker's content view holds a container whose first child is the first row of
        // swatches. Its first swatch is white, and the fourth is the one picked.
        ViewGroup firstRow = (ViewGroup) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
        assertEquals(0xFFFFFFFF, colour(firstRow.getChildAt(0)));
        int picked = colour(firstRow.getChildAt(3));
        firstRow.getChildAt(3).performClick();

        // A pick closes the picker and tints both the icon field and the description thumbnail of
        // field 1.
        assertFalse(picker.isShowing());
        assertEquals(tint(picked), image(edit, "imageView_edit_haru_haru_icon_field_1").getColorFilter());
        assertEquals(tint(picked), image(edit, "imageView_edit_haru_description_field_1").getColorFilter());
        edit.onBackPressed();
        TestSupport.settle();
        // Tints are saved as "#RRGGBB" with the alpha dropped, so a pick of 0xFF3949AB is stored
        // as "#3949AB". Field 1 keeps the default white.
        assertEquals(1, count(HaruContentProvider.CONTENT_URI_MONTH, "tint_color1 = '#FFFFFF' and tint_color2 = '"
                + String.format("#%06X", picked & 0xFFFFFF) + "'"));
    }

    @Test
    public void anIconSetWithoutTintsAnswersWithAToast() {
        mDay = TestSupport.openDayView();
        // This marks purchase row 2 as paid, and the miya set then draws, as the frame check below
        // shows.
        ContentValues paid = new ContentValues();
        paid.put("order_id", "GPA.1");
        paid.put("purchase_state", 0);
        mResolver.update(HaruContentProvider.CONTENT_URI_PURCHASE, paid, "_id = 2", null);
        putMonth(iconId("miya"), "Run", "#FFFFFF");
        EditHaruActivity edit = openEdit();
        assertEquals("haru_alice_miya_frame", drawn(edit, "imageView_edit_haru_haru_icon_frame"));

        // In this set, tapping a field gives the color-picker toast and opens no picker.
        tapField(edit, 1);

        assertEquals(edit.getString(R.string.edit_haru_color_picker_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ColorPicker);
    }

    @Test
    public void storeButtonSavesOpensTheStoreAndShowsTheIconChosenThere() {
        mDay = TestSupport.openDayView();
        EditHaruActivity edit = openEdit();
        type(edit, 0, "Run");

        // floating_menu_0 saves the typed text and then opens the store, while the edit screen
        // stays open to get the store's result.
        edit.findViewById(R.id.imageView_floating_menu_0).performClick();
        TestSupport.settle();

        assertEquals(1, count(HaruContentProvider.CONTENT_URI_MONTH, "description1 = 'Run'"));
        assertFalse(edit.isFinishing());
        StoreMainActivity store = follow(edit, StoreMainActivity.class);
        assertEquals(mMonth, text(store, "textView_store_current_month"));
        ListView packs = (ListView) store.findViewById(R.id.listView_store_main);
        // A Robolectric ListView has no child views until populateItems lays them out, and
        // getChildAt would otherwise return null.
        shadowOf(packs).populateItems();
        packs.performItemClick(packs.getChildAt(0), 0, 0);
        StoreHaruIconPreviewActivity preview = follow(store, StoreHaruIconPreviewActivity.class);
        // Selecting the previewed icon saves it, so settle runs before leaving the preview and the
        // store.
        preview.findViewById(R.id.imageView_store_preview_haru_select).performClick();
        TestSupport.settle();
        preview.finish();
        store.onBackPressed();
        returnTo(edit, store);

        // Back on the edit screen, the icon chosen in the store draws, and the text typed before
        // leaving is kept.
        assertEquals("nineglory_koreanpattern_001_frame", drawn(edit, "imageView_edit_haru_haru_icon_frame"));
        assertEquals("Run", text(edit, "editText_edit_haru_description_0"));
    }

    @Test
    public void aTapNearAFieldsEdgePicksThatField() {
        mDay = TestSupport.openDayView();
        EditHaruActivity edit = openEdit();
        // With a 120-pixel frame the tap lands at (72, 34). That is near field 1's edge, away from
        // the centre (85, 33) that tapField uses.
        int size = edit.findViewById(R.id.imageView_edit_haru_haru_icon_frame).getWidth();

        // Field 1's mask spans 68 to 103 of the icon's 120 units; 72 is just inside its inner edge.
        TestSupport.tap(edit.findViewById(R.id.layout_edit_haru_haru_icon), size * 72 / 120f, size * 34 / 120f);

        assertTrue(ShadowDialog.getLatestDialog() instanceof ColorPicker);
    }

    private EditHaruActivity openEdit() {
        // The day view's floating_menu_1 starts the edit screen for the current month.
        mDay.findViewById(R.id.imageView_floating_menu_1).performClick();
        return follow(mDay, EditHaruActivity.class);
    }

    /** A user's tap on the middle of field i of the icon; the fields are its four quadrants. */
    private static void tapField(EditHaruActivity edit, int i) {
        // Positions scale from a 120-unit icon: field 0 gets (33, 33), field 1 (85, 33), field 2
        // (33, 85) and field 3 (85, 85). With a 240-pixel frame, field 3 is tapped at (170, 170).
        int size = edit.findViewById(R.id.imageView_edit_haru_haru_icon_frame).getWidth();
        TestSupport.tap(edit.findViewById(R.id.layout_edit_haru_haru_icon),
                size * (i % 2 == 0 ? 33 : 85) / 120f, size * (i < 2 ? 33 : 85) / 120f);
    }

    private static void type(Activity edit, int i, String text) {
        ((TextView) view(edit, "editText_edit_haru_description_" + i)).setText(text);
    }

    private static int colour(View swatch) {
        // Swatches are GradientDrawable backgrounds, and the default colour of their colour state
        // list is the swatch colour.
        return ((GradientDrawable) swatch.getBackground()).getColor().getDefaultColor();
    }

    private static PorterDuffColorFilter tint(int colour) {
        return new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_ATOP);
    }

    private static View view(Activity a, String id) {
        // Ids are resolved by name at run time, so callers can append an index such as "_field_" +
        // i.
        return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
    }

    private static ImageView image(Activity a, String id) {
        return (ImageView) view(a, id);
    }

    private static String drawn(Activity a, String id) {
        // Robolectric records the resource id each drawable was created from. Mapping that id back
        // to its entry name lets the tests compare drawables by name.
        return a.getResources().getResourceEntryName(shadowOf(image(a, id).getDrawable()).getCreatedFromResId());
    }

    private static String text(Activity a, String id) {
        return ((TextView) view(a, id)).getText().toString();
    }

    private static String rowText(Activity a, int position, int textId) {
        // Both plans screens show their rows in android.R.id.list, and the rows exist as child
        // views only after populateItems.
        ListView list = (ListView) a.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(position).findViewById(textId)).getText().toString();
    }

    /** This month's row: description 1 and tint 1 as given, the others empty and white. */
    private void putMonth(int iconId, String description1, String tint1) {
        // The row is always written for mMonth, the month in which the test started.
        TestSupport.putMonth(mMonth, iconId, new String[] { description1, "", "", "" },
                new String[] { tint1, "#FFFFFF", "#FFFFFF", "#FFFFFF" });
    }
}
