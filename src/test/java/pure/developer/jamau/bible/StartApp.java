/*
 * Launches MainActivity in Robolectric against a local readings feed, then saves what it shows as
 * a PNG and prints its visible texts. The feed starts first and its address goes into
 * readings.feed so that the activity loads from it. Screen.settle lets loading finish before the
 * window is drawn.
 */
package pure.developer.jamau.bible;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import feed.ReadingsFeedServer;

/**
 * The app's start here: Robolectric, its host, opens MainActivity as a person would (created, started, resumed),
 * with the readings feed replacement running on 127.0.0.1, then saves a picture of the window to target/screen.png
 * and prints the texts on the screen. Not a test: surefire runs it only when named (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The feed.port property fixes the port; without it, 0 lets the system choose one.
        ReadingsFeedServer feed = ReadingsFeedServer.start(Integer.getInteger("feed.port", 0));
        System.setProperty("readings.feed", "http://127.0.0.1:" + feed.port());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle();
        View window = activity.getWindow().getDecorView();
        // The w360dp-h640dp-xhdpi qualifier doubles the dp sizes, so the window is about 720 by
        // 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target folder must already exist, or opening the file throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png. Texts shown:");
        for (String text : Screen.texts(window)) System.out.println("  " + text);
        feed.stop();
    }
}
