// Stand-in for AdMob's settings manager: records that it was initialised and with which app id.
package com.google.android.gms.internal;

import android.os.RemoteException;

public final class MobileAdsSettings {
    public boolean initialized;
    public String applicationId;

    public void b() throws RemoteException {
        initialized = true;
    }

    public void a(String applicationId, com.google.android.gms.a.b callback) throws RemoteException {
        this.applicationId = applicationId;
        callback.run();
    }
}
