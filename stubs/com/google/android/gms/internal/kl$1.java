// Stand-in for AdMob's initialisation-complete callback; it does nothing more.
package com.google.android.gms.internal;

import android.content.Context;

public final class kl$1 implements Runnable {
    final kl mobileAds;
    final Context context;

    public kl$1(kl mobileAds, Context context) {
        this.mobileAds = mobileAds;
        this.context = context;
    }

    @Override
    public void run() {
    }
}
