// Stand-in for Google Analytics' Tracker: keeps every hit it is sent, with the screen name set
// at that time, in the order sent.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Tracker {
    public final String id;
    public final List<Map<String, String>> sent = new ArrayList<>();
    public boolean advertisingIdCollection;
    private String screenName;

    Tracker(String id) {
        this.id = id;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * The screen goes under the key screen, whereas the real Tracker uses &cd and dispatches the
     * hit.
     */
    public void send(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<>(hit);
        if (screenName != null) {
            copy.put("screen", screenName);
        }
        sent.add(copy);
    }
}
