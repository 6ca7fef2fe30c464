package jp.vellevio.webmemo.util;

import android.support.annotation.NonNull;

import com.google.android.gms.b.c;

/**
 * GMS タスクのコールバック.
 */
public final class CompleteCallback implements com.google.android.gms.b.a<Void> {

    private final com.google.firebase.b.a remoteConfig;

    public CompleteCallback(final com.google.firebase.b.a remoteConfig) {
        this.remoteConfig = remoteConfig;
    }

    @Override
    public final void a(@NonNull c<Void> task) {
        // The fetched remote config values are activated only when the fetch task succeeded.
        if (task.a()) {
            remoteConfig.b();
        }
    }
}
