/*
 * Stand-in for the Fabric SDK entry point (crash reporting service). It only keeps the kits it is
 * given; nothing is started and nothing is sent.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric(kits);
    }
}
