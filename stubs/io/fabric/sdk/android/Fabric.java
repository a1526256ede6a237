// Stand-in for the crash-reporting SDK's entry point, which no registry serves: starting it does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
