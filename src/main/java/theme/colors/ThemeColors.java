/*
 * Static helpers that resolve theme attributes through MaterialAttributes and composite colors
 * with ColorUtils. The blend helpers scale the background's alpha, then lay the foreground color
 * over it.
 */
package theme.colors;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.resources.MaterialAttributes;

public class ThemeColors {

    /**
     * Returns the resolved TypedValue data, or defaultValue when the attribute does not resolve in
     * this context's theme.
     */
    public static int resolveAttrData(Context context,
                                      int attrRes,
                                      int defaultValue) {
        TypedValue typedValue = MaterialAttributes.resolve(context, attrRes);
        if (typedValue != null) {
            return typedValue.data;
        }
        return defaultValue;
    }

    /**
     * Throws instead of returning a default when the attribute does not resolve; name is passed on
     * to resolveOrThrow.
     */
    public static int resolveColorByName(Context context,
                                         int attrRes,
                                         String name) {
        return MaterialAttributes.resolveOrThrow(context, attrRes, name);
    }

    public static int resolveViewAttr(View view, int attrRes) {
        return MaterialAttributes.resolveOrThrow(view, attrRes);
    }

    public static int resolveViewAttrOrDefault(View view, int attrRes, int defaultValue) {
        return resolveAttrData(view.getContext(), attrRes, defaultValue);
    }

    public static int blendColor(int color, int backgroundColor) {
        // compositeColors takes the foreground first: color is laid over backgroundColor.
        return ColorUtils.compositeColors(color, backgroundColor);
    }

    /**
     * The background's own alpha is scaled by alpha before blending, e.g. an opaque background
     * (255) with alpha 0.5 rounds to 128.
     */
    public static int blendColorAlpha(int color, int backgroundColor, float alpha) {
        return blendColor(
                color,
                ColorUtils.setAlphaComponent(
                        backgroundColor,
                        Math.round(Color.alpha(backgroundColor) * alpha)));
    }

    /**
     * Both attributes are resolved from the view's theme, so either one missing throws.
     */
    public static int blendViewAttrs(View view, int attrRes, int backgroundColorAttrRes, float alpha) {
        return blendColorAlpha(resolveViewAttr(view, attrRes), resolveViewAttr(view, backgroundColorAttrRes), alpha);
    }
}
