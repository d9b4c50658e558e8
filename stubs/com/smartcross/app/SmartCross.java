// Stand-in for the cross-promotion ads SDK, which no registry serves: an ad service, not rebuilt
// here, so it shows no ads and only keeps the context it is started with.
package com.smartcross.app;

import android.content.Context;

public class SmartCross {
    private static Context context;

    public static void init(Context context) {
        SmartCross.context = context;
    }
}
