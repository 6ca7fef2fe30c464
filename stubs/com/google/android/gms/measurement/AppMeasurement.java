// Stand-in for Firebase Analytics' AppMeasurement: sets user properties on the service.
package com.google.android.gms.measurement;

import com.google.android.gms.internal.dq;

public final class AppMeasurement {
    public final dq a;

    public AppMeasurement(dq service) {
        this.a = service;
    }

    public void a(String origin, String name, String value) {
        a.userProperties.put(name, value);
    }
}
