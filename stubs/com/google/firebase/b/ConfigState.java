// Stand-in for Remote Config's in-memory state: defaults cache markers (c), their generation (b)
// and the developer mode flag (d).
package com.google.firebase.b;

import com.google.android.gms.internal.gh;

import java.util.HashMap;
import java.util.Map;

public final class ConfigState {
    public long b;
    public final Map<String, gh> c = new HashMap<>();
    public boolean d;

    public f a() {
        f.a builder = new f.a();
        builder.a = d;
        return builder.a();
    }
}
