// Stand-in for Play services' Task: already complete; a() tells whether it succeeded, and a
// listener added to it runs at once.
package com.google.android.gms.b;

public final class c<T> {
    private final boolean successful;

    public c(boolean successful) {
        this.successful = successful;
    }

    public boolean a() {
        return successful;
    }

    public c<T> a(a<T> listener) {
        listener.a(this);
        return this;
    }
}
