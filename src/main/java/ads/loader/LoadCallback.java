package ads.loader;

/**
 * The callback AdLoader.loadAd hands to the load.
 */
public abstract class LoadCallback {
}
