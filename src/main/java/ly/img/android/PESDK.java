package ly.img.android;

import android.content.Context;
import android.content.res.Resources;

/**
 * Library entry point: keeps the application context given at start and answers the licence
 * check. No licence ships with this module, so {@link #hasFeature(Feature)} is false for every
 * feature and nothing can switch it on.
 */
public final class PESDK {

    /**
     * Null until init. getAppResource throws NullPointerException before then.
     */
    private static Context appContext;

    private PESDK() {
    }

    /** Keeps the application context of the given context. */
    public static void init(Context context) {
        // Keeps only the application context, so no Activity passed in is held.
        appContext = context.getApplicationContext();
    }

    public static Resources getAppResource() {
        return appContext.getResources();
    }

    /** The licence check: always false, since no licence ships and none can be set. */
    public static boolean hasFeature(Feature feature) {
        return false;
    }
}
