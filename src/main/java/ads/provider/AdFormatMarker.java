package ads.provider;

/**
 * Marks the kind of an AdFormat. It carries no data.
 */
public final class AdFormatMarker {
}
