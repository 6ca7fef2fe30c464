// Stand-in for Firebase App Indexing's built entry.
package com.google.firebase.appindexing.internal;

import android.os.Bundle;

import com.google.firebase.appindexing.e;

public final class Thing implements e {
    public final Bundle properties;
    public final e.a metadata;
    public final String id;
    public final String type;

    public Thing(Bundle properties, e.a metadata, String id, String type) {
        this.properties = properties;
        this.metadata = metadata;
        this.id = id;
        this.type = type;
    }
}
