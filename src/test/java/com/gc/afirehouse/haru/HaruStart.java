package com.gc.afirehouse.haru;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.gc.afirehouse.haru.day.DayViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The README's start command: runs the app in its host, Robolectric, from the launcher into the
 * day view, prints the day's title and subtitle and writes a picture of the window.
 */
@RunWith(RobolectricTestRunner.class)
public class HaruStart {

    @Test
    public void start() throws Exception {
        TestSupport.queueAsyncTasks();
        HaruMainActivity main = TestSupport.launchApp();
        DayViewActivity day = TestSupport.follow(main, DayViewActivity.class);

        View page = TestSupport.shownPage((ViewPager) day.findViewById(R.id.day_viewPager));
        System.out.println(((TextView) page.findViewById(R.id.textView_day_title)).getText());
        System.out.println(((TextView) page.findViewById(R.id.textView_day_sub_title)).getText());

        View window = day.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        FileOutputStream out = new FileOutputStream("target/haru-start.png");
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Picture of the window: target/haru-start.png");
    }
}
