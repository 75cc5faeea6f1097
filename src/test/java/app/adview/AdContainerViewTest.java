/*
 * Robolectric tests of AdContainerView measuring and laying out at xhdpi, where one dp is two
 * pixels. A shown child sets the size within the parent's specs and is centred; with no shown
 * child the ad size, in dp, sets it.
 */
package app.adview;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class AdContainerViewTest {

    /**
     * JUnit makes a new test instance per method, so each test starts with an empty view.
     */
    private final AdContainerView view = new AdContainerView(RuntimeEnvironment.getApplication());

    private String measure(int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void theChildSetsTheSizeAndIsCentred() {
        View child = new View(view.getContext());
        view.addView(child, new ViewGroup.LayoutParams(320, 100));
        view.setAdSize(new AdSize(10, 10));
        assertEquals("320x100", measure(makeMeasureSpec(400, AT_MOST), makeMeasureSpec(0, UNSPECIFIED)));
        // AT_MOST 200 cuts the child's 320 width to 200; the height stays 100 and the 10x10 ad
        // size is ignored.
        assertEquals("200x100", measure(makeMeasureSpec(200, AT_MOST), makeMeasureSpec(0, UNSPECIFIED)));
        assertEquals("400x300", measure(makeMeasureSpec(400, EXACTLY), makeMeasureSpec(300, EXACTLY)));
        view.layout(0, 0, 400, 300);
        // Centred in 400x300: left is (400 - 320) / 2 = 40 and top is (300 - 100) / 2 = 100.
        assertEquals("40,100-360,200", child.getLeft() + "," + child.getTop() + "-" + child.getRight() + "," + child.getBottom());
    }

    @Test
    public void withoutAShownChildTheAdSizeCounts() {
        view.setMinimumWidth(30);
        assertEquals("30x0", measure(makeMeasureSpec(0, UNSPECIFIED), makeMeasureSpec(0, UNSPECIFIED)));
        view.setAdSize(new AdSize(320, 50));
        View child = new View(view.getContext());
        child.setVisibility(View.GONE);
        view.addView(child, new ViewGroup.LayoutParams(100, 100));
        // 320x50 dp at two pixels per dp gives 640x100; the GONE child does not count.
        assertEquals("640x100", measure(makeMeasureSpec(0, UNSPECIFIED), makeMeasureSpec(0, UNSPECIFIED)));
        view.layout(0, 0, 640, 100);
        // The GONE child is not placed, so its right edge stays 0.
        assertEquals(0, child.getRight());
    }
}
