package jp.vellevio.webmemo.util;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * GMS タスクのコールバック.
 */
public final class CompleteCallback implements OnCompleteListener<Void> {

    private final com.google.firebase.b.a remoteConfig;

    public CompleteCallback(final com.google.firebase.b.a remoteConfig) {
        this.remoteConfig = remoteConfig;
    }

    @Override
    public final void onComplete(@NonNull Task<Void> task) {
        // The fetched remote config values are activated only when the fetch task succeeded.
        if (task.isSuccessful()) {
            remoteConfig.b();
        }
    }
}
