/*
 * Wraps one AdView so callers load and destroy its ad through a single object, with each load
 * request reported as an analytics event.
 */
package jp.vellevio.webmemo.widget;

import android.content.Context;

import com.google.android.gms.ads.AdView;

import jp.vellevio.webmemo.analytics.AnalyticsEvents;
import jp.vellevio.webmemo.analytics.AnalyticsHelper;

/**
 * Loads and releases the ad of one banner view.
 */
public final class AdBannerController {

    private final Context context;
    public final AdView adView;

    public AdBannerController(Context context, AdView adView) {
        this.context = context;
        this.adView = adView;
    }

    public void loadAd() {
        adView.loadAd();
        // The event is sent as soon as loadAd returns, whatever the outcome of the request.
        AnalyticsHelper.sendContextEvent(context, AnalyticsEvents.EventCategory.Ad, AnalyticsEvents.EventAction.AdBannerLoad);
    }

    public void destroy() {
        adView.destroy();
    }
}
