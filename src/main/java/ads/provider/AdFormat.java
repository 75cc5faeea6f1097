/*
 * Holds an ad format name taken from a builder and exposes it lower-cased, as a one-element set,
 * or mapped to an x23 ad type.
 */
package ads.provider;

import com.google.android.gms.internal.ads.x23;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * An ad format identified by its name.
 */
public final class AdFormat {
  private final String format;

  AdFormat(AdFormatBuilder format, AdFormatMarker type) {
    this.format = format.name;
  }

  public final Set<String> asLowerCaseSet() {
    Set<String> set = new HashSet<>();
    set.add(this.format.toLowerCase(Locale.ROOT));
    return set;
  }

  public final String getLowerCaseName() {
    return this.format.toLowerCase(Locale.ROOT);
  }

  /**
   * Matching is case-sensitive on the stored name, so "native" or any unlisted name gets
   * AD_INITIATER_UNSPECIFIED; NATIVE maps to AD_LOADER.
   */
  public final x23 toAdType() {
    switch (this.format) {
      case "NATIVE":
        return x23.AD_LOADER;
      case "BANNER":
        return x23.BANNER;
      case "INTERSTITIAL":
        return x23.INTERSTITIAL;
      case "REWARDED":
        return x23.REWARD_BASED_VIDEO_AD;
      default:
        return x23.AD_INITIATER_UNSPECIFIED;
    }
  }
}
