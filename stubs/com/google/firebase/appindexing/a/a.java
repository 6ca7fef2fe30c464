// Stand-in for Firebase App Indexing's generic entry builder.
package com.google.firebase.appindexing.a;

public final class a extends b {
    public a(String type) {
        super(type);
    }
}
