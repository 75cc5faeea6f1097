/*
 * Binder interface for extraction events: started carries two bundles, while progress and done
 * carry one each.
 */
package app.oblanex.internal;

import android.os.Bundle;
import android.os.IInterface;

public interface AssetPackExtractionCallback extends IInterface {

    void onExtractionDone(Bundle bundle);

    void onExtractionProgress(Bundle bundle);

    void onExtractionStarted(Bundle bundle, Bundle bundle2);
}
