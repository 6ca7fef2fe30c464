// Stand-in for Remote Config's marker of defaults loaded from an XML resource (a) in a
// generation (b).
package com.google.android.gms.internal;

public final class gh {
    public final int a;
    public final long b;

    public gh(int resourceId, long generation) {
        this.a = resourceId;
        this.b = generation;
    }
}
