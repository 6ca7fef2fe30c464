// Stand-in for Firebase App Indexing's FirebaseAppIndex: the app's index kept on the device;
// b() removes every entry and a(...) adds or replaces entries.
package com.google.firebase.appindexing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class a_2 {
    private static final a_2 instance = new a_2();

    public final List<e> indexed = new ArrayList<>();

    public static a_2 a() {
        return instance;
    }

    public synchronized void b() {
        indexed.clear();
    }

    public synchronized void a(e... indexables) {
        indexed.addAll(Arrays.asList(indexables));
    }
}
