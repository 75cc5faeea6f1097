/*
 * Checks the ThemeColors helpers: theme attributes are read from a ContextThemeWrapper or a View
 * built on one, with a fallback value when the attribute is missing, and raw ARGB colours are
 * blended. Each expected colour is the value that the app's AppTheme or AppThemeDark defines for
 * that attribute.
 */
package pure.developer.jamau.bible;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import theme.colors.ThemeColors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ThemeColorsTest {

    /**
     * Wraps the application with the given style, so attribute lookups go through that theme.
     */
    private static Context themed(int theme) {
        return new ContextThemeWrapper(RuntimeEnvironment.getApplication(), theme);
    }

    @Test
    public void attributeColoursComeFromTheTheme() {
        View dark = new View(themed(R.style.AppThemeDark));
        // The 7 is the fallback and is not used, because AppTheme defines colorPrimary.
        assertEquals(0xFF1E88E5, ThemeColors.resolveAttrData(themed(R.style.AppTheme), R.attr.colorPrimary, 7));
        assertEquals(0xFF90CAF9, ThemeColors.resolveViewAttr(dark, R.attr.colorPrimary));
        assertEquals(0xFF1E1E1E, ThemeColors.resolveViewAttrOrDefault(dark, R.attr.colorSurface, 7));
        assertEquals(0xFF1565C0, ThemeColors.resolveColorByName(themed(R.style.AppTheme), R.attr.verseNumberTextColor, "verseNumberTextColor"));
        // Both blended attributes come from the view's theme: the dark primary laid over the dark surface.
        assertEquals(0xFF90CAF9, ThemeColors.blendViewAttrs(dark, R.attr.colorPrimary, R.attr.colorSurface, 0.5f));

        // A theme without the attribute gives the default, or an error naming it.
        Context plain = themed(android.R.style.Theme);
        // The platform Theme lacks the app attribute, so the fallback 7 comes back.
        assertEquals(7, ThemeColors.resolveAttrData(plain, R.attr.verseNumberTextColor, 7));
        assertEquals(7, ThemeColors.resolveViewAttrOrDefault(new View(plain), R.attr.verseNumberTextColor, 7));
        try {
            // The by-name lookup throws instead of falling back, naming the attribute in the
            // message.
            ThemeColors.resolveColorByName(plain, R.attr.verseNumberTextColor, "verseNumberTextColor");
            fail("resolved a missing attribute");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("verseNumberTextColor"));
        }
    }

    @Test
    public void blendsLayTheColourOverTheBackground() {
        // Black at alpha 0x80 over white leaves 255 × (255 − 128) / 255 = 127, which is 0x7F in
        // each channel.
        assertEquals(0xFF7F7F7F, ThemeColors.blendColor(0x80000000, 0xFFFFFFFF));
        // Only the background's alpha is scaled: 200 * 0.5 gives 100 under a clear colour.
        assertEquals(0x64FF0000, ThemeColors.blendColorAlpha(0x00000000, 0xC8FF0000, 0.5f));
    }
}
