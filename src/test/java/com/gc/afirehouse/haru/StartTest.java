/*
 * Checks the first launch: it seeds one settings row, two purchase rows, 25 icons and one
 * background, then starts the day view for a result. A second launch adds no rows. A launch after
 * the koreanpattern icons were deleted puts those 12 back under purchase 1.
 */
package com.gc.afirehouse.haru;

import android.content.Intent;

import com.gc.afirehouse.haru.database.HaruContentProvider;
import com.gc.afirehouse.haru.day.DayViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.gc.afirehouse.haru.TestSupport.count;
import static com.gc.afirehouse.haru.TestSupport.launchApp;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        TestSupport.queueAsyncTasks();
    }

    @Test
    public void firstLaunchSeedsOnceAndOpensTheDayView() {
        HaruMainActivity main = launchApp();

        // Reading the for-result queue shows the day view was started for a result, not with a
        // plain start.
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DayViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, count(HaruContentProvider.CONTENT_URI_SETTINGS, "first_database = 1"));
        assertEquals(1, count(HaruContentProvider.CONTENT_URI_PURCHASE,
                "_id = 1 and product_id = 'free_pack_haru_basic' and is_free = 1"));
        assertEquals(1, count(HaruContentProvider.CONTENT_URI_PURCHASE,
                "_id = 2 and product_id = 'haru_icon_pack_haru_alice' and purchase_state = -1"));
        // Of the 25 icons, 12 belong to purchase 2, the pack row whose purchase_state is -1.
        assertEquals(25, count(HaruContentProvider.CONTENT_URI_HARUICON, null));
        assertEquals(12, count(HaruContentProvider.CONTENT_URI_HARUICON, "purchase_id = 2"));
        assertEquals(1, count(HaruContentProvider.CONTENT_URI_BG, null));

        // A second start on the same database; the counts below must equal those above, showing
        // that nothing is seeded twice.
        launchApp();

        assertEquals(1, count(HaruContentProvider.CONTENT_URI_SETTINGS, null));
        assertEquals(2, count(HaruContentProvider.CONTENT_URI_PURCHASE, null));
        assertEquals(25, count(HaruContentProvider.CONTENT_URI_HARUICON, null));
        assertEquals(1, count(HaruContentProvider.CONTENT_URI_BG, null));
    }

    @Test
    public void aSeededDatabaseWithoutKoreanPatternIconsGetsThemBack() {
        launchApp();
        // Deletes only the koreanpattern pack while the settings row stays, so the next start sees
        // a seeded database missing those icons.
        RuntimeEnvironment.getApplication().getContentResolver().delete(
                HaruContentProvider.CONTENT_URI_HARUICON, "haru_icon_package = 'koreanpattern'", null);

        launchApp();

        assertEquals(12, count(HaruContentProvider.CONTENT_URI_HARUICON,
                "haru_icon_maker = 'nineglory' and haru_icon_package = 'koreanpattern' and purchase_id = 1"));
        // The total is back to 25, so the restore adds only the 12 deleted icons and duplicates
        // none of the others.
        assertEquals(25, count(HaruContentProvider.CONTENT_URI_HARUICON, null));
    }
}
