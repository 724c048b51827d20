/*
 * Checks under Robolectric that the About screen opens from the menus of both the day view and the
 * month view. It also checks that the screen shows the version, the joined special-thanks names,
 * and five lines that each carry one link.
 */
package com.gc.afirehouse.haru;

import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.gc.afirehouse.haru.day.DayViewActivity;
import com.gc.afirehouse.haru.month.MonthViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.gc.afirehouse.haru.TestSupport.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Before
    public void setUp() {
        // Queues AsyncTask work afresh for each test, so TestSupport.settle runs it and start
        // intents left from an earlier test are dropped.
        TestSupport.queueAsyncTasks();
    }

    /**
     * Checks that a line shows exactly its text resource and carries a single URLSpan whose target
     * is the link resource. It also needs LinkMovementMethod so the link reacts to taps, and the
     * cast to Spanned requires the text to be styled.
     */
    private void assertLink(AboutActivity about, int viewId, int textId, int linkId) {
        TextView line = (TextView) about.findViewById(viewId);
        assertEquals(about.getString(textId), line.getText().toString());
        URLSpan[] links = ((Spanned) line.getText()).getSpans(0, line.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals(about.getString(linkId), links[0].getURL());
        assertTrue(line.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void theDayAndMonthMenusOpenAboutWithVersionThanksAndLinks() {
        // openDayView passes over the usage guide that the first start opens, so the next activity
        // the day view starts is the About screen.
        DayViewActivity day = TestSupport.openDayView();
        shadowOf(day).clickMenuItem(R.id.menu_about);
        AboutActivity about = follow(day, AboutActivity.class);

        assertEquals("1.0", ((TextView) about.findViewById(R.id.tv_about_current_version)).getText().toString());
        // Expects the three names in this fixed order, joined with a comma and a space.
        assertEquals(about.getString(R.string.about_special_thanks_korean) + ", "
                + about.getString(R.string.about_special_thanks_chinese) + ", "
                + about.getString(R.string.about_special_thanks_japanese),
                ((TextView) about.findViewById(R.id.tv_about_special_thanks)).getText().toString());
        assertLink(about, R.id.tv_about_library_facebook, R.string.about_library_facebook, R.string.about_library_facebook_link);
        assertLink(about, R.id.tv_about_library_twitter4j, R.string.about_library_twitter4j, R.string.about_library_twitter4j_link);
        assertLink(about, R.id.tv_about_license_json, R.string.about_license_json, R.string.about_license_json_link);
        assertLink(about, R.id.tv_about_license_apache2, R.string.about_license_apache2, R.string.about_license_apache2_link);
        assertLink(about, R.id.tv_about_license_9glory, R.string.about_license_9glory, R.string.about_license_9glory_link);

        // Floating menu button 2 switches to the month view, whose own menu must reach About as
        // well.
        day.findViewById(R.id.imageView_floating_menu_2).performClick();
        MonthViewActivity month = follow(day, MonthViewActivity.class);
        shadowOf(month).clickMenuItem(R.id.menu_about);
        follow(month, AboutActivity.class);
    }
}
