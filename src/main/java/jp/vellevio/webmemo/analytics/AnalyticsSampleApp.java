/*
 * Application subclass that hands out Google Analytics trackers and runs third-party SDK setup
 * when the process starts. getTracker builds each tracker once, on demand, and caches it by
 * TrackerName, so every AnalyticsHelper call shares one instance. onCreate runs the SDK setup
 * before any activity starts. The app must declare this class as its Application, or the helpers'
 * casts fail.
 */
package jp.vellevio.webmemo.analytics;

import android.app.Application;
import android.content.Context;
import android.os.RemoteException;

import com.facebook.a.g;
import com.facebook.k;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.jp_2;
import com.google.android.gms.internal.kl;
import com.google.android.gms.internal.kl$1;

import java.util.HashMap;

import jp.vellevio.webmemo.R;

/**
 * Creates Google Analytics trackers on first request and retrieves them when
 * requested.
 */
public class AnalyticsSampleApp extends Application {
    public static int launchCount = 0;

    private static final String PROPERTY_ID = "UA-00000000-0";

    public AnalyticsSampleApp() {
        super();
    }

    /**
     * Enum used to identify the tracker that needs to be used for tracking.
     */
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    /**
     * Lazily filled cache with at most one tracker per TrackerName. It is read and written only
     * inside the synchronized getTracker.
     */
    HashMap<TrackerName, Tracker> trackers = new HashMap<>();

    /**
     * Gets the specific tracker for this application.
     */
    public final synchronized Tracker getTracker(TrackerName trackerId) {
        // The check and the creation happen inside one synchronized method, so two threads asking
        // for the same tracker cannot both create it.
        if (!trackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;
            // APP_TRACKER is configured from PROPERTY_ID and GLOBAL_TRACKER from an XML resource.
            // Every other value falls through to the ecommerce XML resource.
            if (trackerId == AnalyticsSampleApp.TrackerName.APP_TRACKER) {
                t = analytics.newTracker(PROPERTY_ID);
            } else if (trackerId == AnalyticsSampleApp.TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else {
                t = analytics.newTracker(R.xml.ecommerce_tracker);
            }
            // Applied to each new tracker before it is cached, so every cached tracker collects
            // the advertising ID.
            t.enableAdvertisingIdCollection(true);
            trackers.put(trackerId, t);
        }
        return trackers.get(trackerId);
    }

    @Override
    public void onCreate(){
        super.onCreate();
        final Context context = getApplicationContext();

        // AdMob初期化
        kl mobileAds = kl.a();
        synchronized (kl.a) {
            if (mobileAds.b == null) {
                // A null application context throws IllegalArgumentException and stops startup.
                if (context == null) {
                    throw new IllegalArgumentException("Context cannot be null.");
                }
                try {
                    mobileAds.b = jp_2.b().a(context);
                    mobileAds.b.b();
                    mobileAds.b.a("ca-app-pub-0000000000000000~0000000000",
                            ObjectWrapper.wrap(new kl$1(mobileAds, context)));
                } catch (RemoteException e) {
                    // 初期化に失敗しても起動は続ける
                }
            }
        }

        // Facebook SDK の初期化
        k.a(getApplicationContext());
        g.a(this);
    }

}
