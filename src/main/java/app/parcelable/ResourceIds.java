/*
 * Holds a single int resource id constant for this package.
 */
package app.parcelable;

public final class ResourceIds {
    public static final int resourceId = 2131755074;
}
