/*
 * Checks the usage guide: seven pictures paged by arrow buttons with one highlighted progress dot,
 * and how closing behaves depending on which screen opened it. Reached on the first start through
 * the day view, close and back ask with a dialog; reached from the day descriptions dialog, back
 * finishes at once.
 */
package com.gc.afirehouse.haru.guide;

import android.app.Dialog;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gc.afirehouse.haru.R;
import com.gc.afirehouse.haru.TestSupport;
import com.gc.afirehouse.haru.day.DayHaruDescriptionsDialogActivity;
import com.gc.afirehouse.haru.day.DayViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.gc.afirehouse.haru.TestSupport.follow;
import static com.gc.afirehouse.haru.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsageGuideTest {

    /**
     * Drawable names in page order; assertShows compares page n with PICTURES[n].
     */
    private static final String[] PICTURES = { "guide_day_view", "guide_month_view", "guide_share_view",
            "guide_edit_view", "guide_edit_colorpicker_view", "guide_store_view", "guide_store_preview_view" };

    @Before
    public void setUp() {
        TestSupport.queueAsyncTasks();
    }

    /**
     * The first launch goes on from the day view to the guide, so following twice reaches it.
     */
    private UsageGuideActivity openFromFirstStart() {
        return follow(follow(TestSupport.launchApp(), DayViewActivity.class), UsageGuideActivity.class);
    }

    /** Checks the page, its picture, the coloured dot and which arrows show. */
    private void assertShows(UsageGuideActivity guide, int page) {
        ViewPager pager = (ViewPager) guide.findViewById(R.id.vp_settings_usage_guide);
        assertEquals(page, pager.getCurrentItem());
        // The picture is the first child of the shown page's view.
        ImageView picture = (ImageView) ((ViewGroup) TestSupport.shownPage(pager)).getChildAt(0);
        assertEquals(guide.getResources().getIdentifier(PICTURES[page], "drawable", guide.getPackageName()),
                shadowOf(picture.getDrawable()).getCreatedFromResId());
        for (int i = 0; i < 7; i++) {
            TextView dot = (TextView) guide.findViewById(guide.getResources().getIdentifier(
                    "tv_dot_progress_" + i, "id", guide.getPackageName()));
            // Only the dot for the current page takes #5aaad6; the other six keep #FFB9CA8F.
            assertEquals(Color.parseColor(i == page ? "#5aaad6" : "#FFB9CA8F"), dot.getCurrentTextColor());
        }
        // The left arrow hides on the first page and the right arrow on the last, page 6.
        assertEquals(page == 0 ? View.GONE : View.VISIBLE,
                guide.findViewById(R.id.iv_usage_guide_arrow_left).getVisibility());
        assertEquals(page == 6 ? View.GONE : View.VISIBLE,
                guide.findViewById(R.id.iv_usage_guide_arrow_right).getVisibility());
    }

    @Test
    public void theArrowsPageThroughTheSevenPictures() {
        UsageGuideActivity guide = openFromFirstStart();
        assertEquals(7, ((ViewPager) guide.findViewById(R.id.vp_settings_usage_guide)).getAdapter().getCount());

        assertShows(guide, 0);
        // Six right clicks walk pages 1 to 6; one left click then returns to page 5.
        for (int page = 1; page < 7; page++) {
            guide.findViewById(R.id.iv_usage_guide_arrow_right).performClick();
            settle();
            assertShows(guide, page);
        }
        guide.findViewById(R.id.iv_usage_guide_arrow_left).performClick();
        settle();
        assertShows(guide, 5);
    }

    @Test
    public void openedFromTheDayViewCloseAsksFirst() {
        UsageGuideActivity guide = openFromFirstStart();

        // The close button raises a confirm dialog with the settings_usage_guide_quit message.
        guide.findViewById(R.id.iv_settings_usage_guide_close).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(guide.getString(R.string.settings_usage_guide_quit),
                ((TextView) dialog.findViewById(R.id.textView_dialog_msg)).getText().toString());
        dialog.findViewById(R.id.btn_dialog_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(guide.isFinishing());

        // Back shows the same dialog object again, so its isShowing turns true once more.
        guide.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_dialog_ok).performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void openedFromTheDayDescriptionsBackClosesAtOnce() {
        DayViewActivity day = TestSupport.openDayView();
        day.findViewById(R.id.textView_floating_title).performClick();
        DayHaruDescriptionsDialogActivity descriptions = follow(day, DayHaruDescriptionsDialogActivity.class);
        descriptions.findViewById(R.id.tv_settings_usage_guide_display).performClick();
        UsageGuideActivity guide = follow(descriptions, UsageGuideActivity.class);

        // Opened from the descriptions dialog, back finishes the guide directly.
        guide.onBackPressed();

        assertTrue(guide.isFinishing());
        Dialog latest = ShadowDialog.getLatestDialog();
        // Either no dialog was created at all or the latest one is not showing.
        assertTrue(latest == null || !latest.isShowing());
    }
}
