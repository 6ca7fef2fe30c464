// Stand-in for AdMob's settings manager: records that it was initialised and with which app id.
package com.google.android.gms.internal;

import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

public final class MobileAdsSettings {
    public boolean initialized;
    public String applicationId;

    public void b() throws RemoteException {
        initialized = true;
    }

    public void a(String applicationId, IObjectWrapper callback) throws RemoteException {
        this.applicationId = applicationId;
        ObjectWrapper.<Runnable>unwrap(callback).run();
    }
}
