/* Stand-in for the Fabric SDK (not served): accepts kits and starts nothing. */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric sSingleton;

    private Fabric() {
    }

    /**
     * The first call sets up Fabric; later calls return the same instance.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sSingleton == null) {
            sSingleton = new Fabric();
        }
        return sSingleton;
    }
}
