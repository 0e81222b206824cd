/*
 * Stand-in for the Fabric SDK (crash-reporting host), which no registry serves.
 * It only keeps the kits the app hands in; no report is ever sent.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric singleton;

    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        singleton = new Fabric(kits);
        return singleton;
    }
}
