// Stand-in for the Facebook app events logger's activation: records the activated application.
package com.facebook.a;

import android.app.Application;

public final class g {
    public static Application activated;

    public static void a(Application application) {
        activated = application;
    }
}
