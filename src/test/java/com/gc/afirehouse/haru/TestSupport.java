package com.gc.afirehouse.haru;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManagerGlobal;

import com.gc.afirehouse.haru.database.HaruContentProvider;
import com.gc.afirehouse.haru.day.DayViewActivity;
import com.gc.afirehouse.haru.guide.UsageGuideActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.IdentityHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/**
 * Drives the app as Android would under Robolectric: AsyncTask work and the main looper run until
 * they settle, and each started activity is built from the intent its caller started.
 */
public final class TestSupport {

    private static PausedExecutorService sExecutor;
    private static Bitmap sFrame;
    private static final Map<Activity, Intent> sStartIntents = new IdentityHashMap<Activity, Intent>();

    private TestSupport() {
    }

    /** Queues AsyncTask work so that settle() runs it; call before starting activities. */
    public static void queueAsyncTasks() {
        sExecutor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(sExecutor);
        sStartIntents.clear();
    }

    /**
     * Runs queued background work and about two seconds of main-looper time, drawing the windows
     * after each step as the display would, so that animations and scrolls run on.
     */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            sExecutor.runAll();
            shadowMainLooper().idleFor(Duration.ofMillis(100));
            WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
            for (String name : windows.getViewRootNames()) {
                View root = windows.getRootView(name);
                if (root.getWidth() > 0 && root.getHeight() > 0) {
                    if (sFrame == null || sFrame.getWidth() != root.getWidth() || sFrame.getHeight() != root.getHeight())
                        sFrame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                    root.draw(new Canvas(sFrame));
                }
            }
        }
    }

    /** Runs queued AsyncTask background work alone; what it posts waits for the main looper. */
    public static void runBackgroundWork() {
        sExecutor.runAll();
    }

    /** Starts the app from the launcher intent and lets its first work finish. */
    public static HaruMainActivity launchApp() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), HaruMainActivity.class.getName());
        HaruMainActivity main = Robolectric.buildActivity(HaruMainActivity.class, launch).setup().get();
        settle();
        return main;
    }

    /**
     * Launches the app into the day view, which opens the usage guide on the first start; that
     * guide is passed over here.
     */
    public static DayViewActivity openDayView() {
        DayViewActivity day = follow(launchApp(), DayViewActivity.class);
        Intent guide = shadowOf(day).getNextStartedActivity();
        assertEquals(UsageGuideActivity.class.getName(), guide.getComponent().getClassName());
        return day;
    }

    /** Builds the activity that `from` started last, checking its class. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        sStartIntents.put(activity, intent);
        settle();
        return activity;
    }

    /** Hands a finished child's result to its caller, as Android does. */
    public static void returnTo(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(sStartIntents.get(child), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        settle();
    }

    /** A tap (down and up in place) at x, y of the view. */
    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        settle();
    }

    /** A finger held at x, y of the view until the long-press timeout has passed, then lifted. */
    public static void longPress(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowMainLooper().idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        view.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** A finger drag across the pager: -1 drags leftwards, to the next page, 1 to the previous. */
    public static void swipe(ViewPager pager, int direction) {
        float y = pager.getHeight() / 2f;
        float from = direction < 0 ? pager.getWidth() * 0.9f : pager.getWidth() * 0.1f;
        float step = direction * pager.getWidth() * 0.08f;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++)
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + i * step, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, from + 10 * step, y, 0));
        settle();
    }

    /** The page view the pager shows now. */
    public static View shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX())
                return pager.getChildAt(i);
        }
        throw new AssertionError("no page is shown");
    }

    /** A month row ("yyyy-MM") with its icon, four descriptions and four tints (null: none). */
    public static void putMonth(String month, int iconId, String[] descriptions, String[] tints) {
        ContentValues values = new ContentValues();
        values.put("date", month);
        values.put("haru_icon_id", iconId);
        values.put("haru_state", 0);
        values.put("bg_id", 1);
        for (int i = 0; i < 4; i++) {
            values.put("description" + (i + 1), descriptions[i]);
            if (tints != null)
                values.put("tint_color" + (i + 1), tints[i]);
        }
        RuntimeEnvironment.getApplication().getContentResolver().insert(HaruContentProvider.CONTENT_URI_MONTH, values);
    }

    /** A day row ("yyyy-MM-dd") with its ticked fields, e.g. 1010 for fields 0 and 2. */
    public static void putDay(String date, int haruValue) {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("month_id", 1);
        values.put("bg_id", 1);
        values.put("haru_value", haruValue);
        RuntimeEnvironment.getApplication().getContentResolver().insert(HaruContentProvider.CONTENT_URI_DAY, values);
    }

    /** The id of the seeded icon of that name, e.g. "clover" or "miya". */
    public static int iconId(String name) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                HaruContentProvider.CONTENT_URI_HARUICON, new String[] { "_id" }, "haru_icon_name = ?",
                new String[] { name }, null);
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /** Number of rows a provider query gives. */
    public static int count(Uri uri, String selection) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, null, selection, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
