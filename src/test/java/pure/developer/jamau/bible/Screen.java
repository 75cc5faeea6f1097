/*
 * Helpers shared by the Robolectric tests and StartApp to drive the main looper, send fake touches
 * and collect visible text. waitFor is the base: it idles the main looper and polls a condition,
 * with short real sleeps so that background threads can post back. settle and longPress build on
 * waitFor, while longPress and drag also advance the looper clock directly with idleFor so that
 * timed callbacks fire.
 */
package pure.developer.jamau.bible;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** What tests and the start share: waiting for the app's background work, and reading the texts on a screen. */
public final class Screen {

    /** Runs the main looper, letting loaders and tasks on background threads finish, until the condition holds (5 s at most). */
    public static boolean waitFor(BooleanSupplier condition) {
        // The 200 rounds of 25 ms give the 5 s ceiling; the sleep is real time, so threads outside
        // the looper get to run and post their results.
        for (int i = 0; i < 200; i++) {
            // Idling first runs every task already due, so results posted to the main thread are
            // seen before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // Re-setting the flag makes every later sleep throw at once, so the remaining
                // rounds run with no pause.
                Thread.currentThread().interrupt();
            }
        }
        // The caller gets false rather than an exception, so tests assert on the result.
        return false;
    }

    /** Runs the main looper for a while, for work that has no visible end. */
    public static void settle() {
        // A condition that is always true returns after one idle and never sleeps, so this is
        // twenty back-to-back idles with no real-time wait.
        for (int i = 0; i < 20; i++) waitFor(() -> true);
    }

    /** A finger held on the view past the long-press time, then lifted. */
    public static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 2, 2, 0));
        // Moving the looper clock past the long-press timeout lets the view's pending long-press
        // check fire before the finger lifts; the extra 200 ms is margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 2, 2, 0));
        settle();
    }

    /** A finger drawn across the view at height y from one x to another, then a second for the motion to settle. */
    public static void drag(View view, float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten evenly spaced moves 10 ms apart: from 300 to 0, the first lands at x 270 at t+10
            // and the last at x 0 at t+100.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10f, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, y, 0));
        // One second of looper time lets any fling or animation started by the release run to its
        // end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The texts of the shown TextViews under this view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only this view's own visibility is checked, but recursion stops here, so a hidden parent
        // drops its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return texts;
        // Empty texts are skipped, and TextView subclasses such as Button are counted too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            // Depth-first: a parent's text comes before its children's, and children come in index
            // order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
