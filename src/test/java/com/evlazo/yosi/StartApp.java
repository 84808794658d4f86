/*
 * Starts Audio222597 under Robolectric with Phone installed, then prints the action bar title,
 * each playlist row's title and description, the now-playing line with its two times, and whether
 * each control is shown. Finally it draws the whole window into a PNG. Nothing is asserted, so the
 * test fails only when a step throws, such as on a missing view or a cast to the wrong view type.
 */
package com.evlazo.yosi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: opens Audio222597 in Robolectric with the app's real classes and resources, the
 * phone's part done by Phone, prints what the screen shows and saves a screenshot to
 * target/screenshot.png. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Phone phone = Phone.install();
        Audio222597 activity = Robolectric.buildActivity(Audio222597.class).setup().get();
        phone.run();

        System.out.println("Title: " + activity.getActionBar().getTitle());
        print(activity.findViewById(R.id.recycler));
        System.out.println("Now playing: '" + text(activity, R.id.track_title) + "' "
                + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        System.out.println("Controls: play " + shown(activity, R.id.play) + ", pause " + shown(activity, R.id.pause)
                + ", previous " + shown(activity, R.id.prev) + ", next " + shown(activity, R.id.next)
                + ", shuffle " + shown(activity, R.id.indicator_shuffle) + ", repeat " + shown(activity, R.id.indicator_repeat)
                + ", seek bar " + (((SeekBar) activity.findViewById(R.id.seekbar)).isEnabled() ? "enabled" : "disabled"));

        // NATIVE graphics mode lets root.draw put real pixels into the bitmap. The decor view's
        // size comes from the layout done by setup(), and a zero width or height would make
        // createBitmap throw.
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality 100 has no effect. The relative path resolves
            // against the working directory, which is the project root under Maven.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    /**
     * Walks the view tree depth first. A row_title or row_description view is printed and not
     * descended into, any other ViewGroup is searched child by child, and other leaves are
     * skipped.
     */
    private static void print(View view) {
        if (view.getId() == R.id.row_title) {
            System.out.println("Track: " + ((TextView) view).getText());
        } else if (view.getId() == R.id.row_description) {
            System.out.println("       " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static String text(Audio222597 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String shown(Audio222597 activity, int id) {
        // Anything but VISIBLE counts as hidden, so INVISIBLE and GONE print alike.
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
