// Stand-in for AdMob's start-up holder (MobileAds): one instance, locked on its field a,
// whose b is set once the ads settings are initialised. No ad server is reached.
package com.google.android.gms.internal;

public final class kl {
    public static final Object a = new Object();
    private static final kl instance = new kl();

    public MobileAdsSettings b;

    public static kl a() {
        return instance;
    }
}
