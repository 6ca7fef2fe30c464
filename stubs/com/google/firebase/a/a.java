// Stand-in for FirebaseAnalytics: a handle on the measurement service.
package com.google.firebase.a;

import com.google.android.gms.internal.dq;

public final class a {
    public final dq a;

    public a(dq service) {
        this.a = service;
    }
}
