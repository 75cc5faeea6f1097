/*
 * Supplies the wrapped format's lower-case name through km2.a(), handing it to qm2.b before
 * returning it.
 */
package ads.provider;

import com.google.android.gms.internal.ads.km2;
import com.google.android.gms.internal.ads.qm2;

public final class AdFormatNameProvider implements km2 {
  private final AdFormat format;

  public AdFormatNameProvider(AdFormat format) {
    this.format = format;
  }

  @Override
  public final Object a() {
    String name = this.format.getLowerCaseName();
    qm2.b(name);
    return name;
  }
}
