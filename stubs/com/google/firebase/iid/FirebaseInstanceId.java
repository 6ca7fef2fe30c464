// Stand-in for Firebase instance id: one random id for the installation.
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String id = UUID.randomUUID().toString();

    /**
     * Always returns the shared instance here, while the real getInstance throws when the default
     * FirebaseApp is not initialized.
     */
    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String b() {
        return id;
    }
}
