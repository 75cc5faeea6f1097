/*
 * Supplies the x23 ad type mapped from the wrapped format through km2.a(), handing it to qm2.b
 * before returning it.
 */
package ads.provider;

import com.google.android.gms.internal.ads.km2;
import com.google.android.gms.internal.ads.qm2;
import com.google.android.gms.internal.ads.x23;

public final class AdFormatProvider implements km2 {
  private final AdFormat format;

  public AdFormatProvider(AdFormat format) {
    this.format = format;
  }

  @Override
  public final Object a() {
    x23 adType = this.format.toAdType();
    qm2.b(adType);
    return adType;
  }
}
