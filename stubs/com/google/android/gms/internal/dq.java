// Stand-in for Firebase Analytics' measurement service: one per application, it keeps the
// events and user properties it is sent and the errors it records, so a test can read them.
package com.google.android.gms.internal;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.measurement.AppMeasurement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class dq {
    private static dq instance;

    public final com.google.firebase.a.a g;
    public final AppMeasurement f;
    public final List<String> events = new ArrayList<>();
    public final Map<String, String> userProperties = new HashMap<>();
    public final List<String> errors = new ArrayList<>();
    private final ee validator = new ee(this);

    private dq() {
        f = new AppMeasurement(this);
        g = new com.google.firebase.a.a(this);
    }

    public static synchronized dq a(Context context) {
        if (instance == null) {
            instance = new dq();
        }
        return instance;
    }

    public ee i() {
        return validator;
    }

    public dq h() {
        return this;
    }

    public void a(String origin, String name, Bundle params) {
        events.add(name);
    }
}
