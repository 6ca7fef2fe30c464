// Stand-in for Firebase App Indexing's entry builder: its fields hold the entry's properties
// (a), metadata (c_3), id URL (d) and type (b).
package com.google.firebase.appindexing.a;

import android.os.Bundle;

import com.google.firebase.appindexing.e;

public class b {
    public final Bundle a = new Bundle();
    public e.a c_3;
    public String d;
    public final String b;

    public b(String type) {
        this.b = type;
    }

    public b b(String name) {
        a.putString("name", name);
        return this;
    }

    public b a(String url) {
        a.putString("url", url);
        return this;
    }
}
