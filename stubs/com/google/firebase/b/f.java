// Stand-in for Remote Config's settings: a is the developer mode flag.
package com.google.firebase.b;

public final class f {
    public final boolean a;

    f(a builder) {
        this.a = builder.a;
    }

    public static final class a {
        public boolean a;

        public f a() {
            return new f(this);
        }
    }
}
