// Stand-in for AdMob's client factory: makes the settings manager for a context.
package com.google.android.gms.internal;

import android.content.Context;

public final class jp_2 {
    private static final jp_2 instance = new jp_2();

    public static jp_2 b() {
        return instance;
    }

    public MobileAdsSettings a(Context context) {
        return new MobileAdsSettings();
    }
}
