/*
 * Checks two progress dialogs. The one HaruMainActivity shows while the first data is written must
 * close once the queued work settles. The one ProgressDialogFragment shows must stay up through a
 * back press and touches outside it.
 */
package com.gc.afirehouse.haru;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProgressDialogTest {

    @Before
    public void setUp() {
        TestSupport.queueAsyncTasks();
    }

    /**
     * Walks the view tree depth-first and answers true at the first ProgressBar it finds; a leaf
     * that is not one gives false.
     */
    private static boolean showsProgressBar(View view) {
        if (view instanceof ProgressBar)
            return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsProgressBar(((ViewGroup) view).getChildAt(i)))
                    return true;
            }
        }
        return false;
    }

    @Test
    public void theStartShowsTheProgressLayoutUntilSeedingIsDone() {
        // setup without settle leaves the seeding work queued, so the dialog must still be showing
        // here.
        Robolectric.buildActivity(HaruMainActivity.class).setup();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        assertTrue(showsProgressBar(progress.getWindow().getDecorView()));

        // Runs the queued background work and main-looper time, letting seeding finish and the
        // dialog close.
        TestSupport.settle();

        assertFalse(progress.isShowing());
    }

    @Test
    public void theFragmentsDialogIgnoresBackAndOutsideTouches() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        new ProgressDialogFragment().show(host.getSupportFragmentManager(), "progress");
        TestSupport.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(showsProgressBar(dialog.getWindow().getDecorView()));

        dialog.onBackPressed();
        // The point -50, -50 lies outside the dialog window, so a dialog that cancels on an
        // outside touch would close here.
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -50, -50, 0));
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -50, -50, 0));

        assertTrue(dialog.isShowing());
    }
}
