// Stand-in for Firebase Analytics' limits: the longest event and user property names.
package com.google.android.gms.internal;

public final class cv {
    public static void V() {
    }

    public static int y() {
        return 40;
    }

    public static int z() {
        return 24;
    }
}
