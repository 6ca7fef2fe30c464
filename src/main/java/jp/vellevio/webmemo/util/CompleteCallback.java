package jp.vellevio.webmemo.util;

import android.support.annotation.NonNull;

import com.google.android.gms.b.c;

/**
 * GMS タスクのコールバック.
 */
public final class CompleteCallback implements com.google.android.gms.b.a<Void> {

    private final com.google.firebase.b.a callback;

    public CompleteCallback(final com.google.firebase.b.a callback) {
        this.callback = callback;
    }

    @Override
    public final void a(@NonNull c<Void> task) {
        // The wrapped callback runs only when a() returns true; otherwise completion is ignored.
        if (task.a()) {
            callback.b();
        }
    }
}
