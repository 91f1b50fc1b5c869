/*
 * Seeds a Robolectric phone, launches the main activity, and captures both pager pages as PNG
 * files via a shared helper that draws the window's root view into a bitmap.
 */
package com.tordarel.simpleappmanager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (mvn test -Dtest=StartApp): opens MainActivity on a Robolectric phone
 * with two user apps, a system app and one backup, and saves a screenshot of each screen to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Phone.installApps();
        Phone.backup("com.example.weather", "Weather");
        // The apps and the backup are set up before the launch, so the activity starts on a phone
        // that already holds them.
        MainActivity activity = Phone.start();
        screenshot(activity, "apps");
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        // Phone.settle runs between the page switch and the capture, so the backups image is not
        // drawn straight after setCurrentItem.
        Phone.settle();
        screenshot(activity, "backups");
    }

    private static void screenshot(MainActivity activity, String screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Resolved against the working directory; target must exist, and a rerun overwrites the
        // earlier image.
        File file = new File("target", "screen-" + screen + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The " + screen + " screen is saved to " + file);
    }
}
