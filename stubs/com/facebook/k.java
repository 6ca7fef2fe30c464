// Stand-in for the Facebook SDK's start-up call: records that the SDK was initialised.
package com.facebook;

import android.content.Context;

public final class k {
    public static Context applicationContext;

    public static void a(Context context) {
        applicationContext = context;
    }
}
