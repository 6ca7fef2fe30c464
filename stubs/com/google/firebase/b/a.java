// Stand-in for Firebase Remote Config (a server): it keeps the default values the app sets
// per namespace and answers from them, since no server can be reached. It gets its Context
// from ConfigInitProvider, declared in the manifest, as the real library does.
package com.google.firebase.b;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class a {
    private static a instance;

    public final ReentrantReadWriteLock e = new ReentrantReadWriteLock();
    public final ConfigState c = new ConfigState();
    public final Context d;
    private final Map<String, Map<String, String>> defaults = new HashMap<>();

    private a(Context context) {
        this.d = context;
    }

    static synchronized void init(Context context) {
        instance = new a(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public static synchronized a a() {
        if (instance == null) {
            throw new IllegalStateException("Remote config is not initialized: ConfigInitProvider did not run");
        }
        return instance;
    }

    /** The settings changed; they are kept in memory only. */
    public void d() {
    }

    public void a(Map<String, Object> values, String namespace) {
        Map<String, String> kept = new HashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            kept.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        e.writeLock().lock();
        try {
            defaults.put(namespace, kept);
        } finally {
            e.writeLock().unlock();
        }
    }

    public String a(String key, String namespace) {
        e.readLock().lock();
        try {
            Map<String, String> values = defaults.get(namespace);
            String value = values == null ? null : values.get(key);
            return value == null ? "" : value;
        } finally {
            e.readLock().unlock();
        }
    }

    public boolean b(String key, String namespace) {
        return a(key, namespace).toLowerCase(Locale.US).matches("1|true|t|yes|y|on");
    }

    public ConfigState c() {
        return c;
    }

    /** Fetches from the server: there is none, so the fetch ends at once with nothing new. */
    public Task<Void> a(long cacheExpirationSeconds) {
        return Tasks.forResult(null);
    }

    /** Activates fetched values; nothing is ever fetched, so nothing changes. */
    public boolean b() {
        return false;
    }
}
