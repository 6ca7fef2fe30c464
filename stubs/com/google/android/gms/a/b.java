// Stand-in for Play services' object wrapper: wraps a callback so that it can be handed on.
package com.google.android.gms.a;

public final class b {
    private final Runnable wrapped;

    private b(Runnable wrapped) {
        this.wrapped = wrapped;
    }

    public static b a(Runnable wrapped) {
        return new b(wrapped);
    }

    public void run() {
        wrapped.run();
    }
}
