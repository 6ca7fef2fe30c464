/*
 * Static helpers that turn AnalyticsEvents constants into Google Analytics hits. Each method gets
 * the app tracker from the AnalyticsSampleApp instance reached through the given Activity or
 * Context, then builds and sends one screen-view or event hit. The Activity variants cast
 * getApplication() and the Context variants cast getApplicationContext(), so the app's Application
 * class must be AnalyticsSampleApp or a ClassCastException is thrown. The first call creates the
 * tracker and later calls reuse it.
 */
package jp.vellevio.webmemo.analytics;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Wrappers for Google Analytics methods.
 */
public final class AnalyticsHelper {

    /**
     * The screen name is set on the shared tracker itself, so it stays attached to later hits from
     * that tracker until another screen call replaces it.
     */
    public static void sendActivityScreen(Activity activity, AnalyticsEvents.ScreenName screenName) {
        String sScreenName = screenName.name();

        //<Tracker>Send screen name
        Tracker tracker = ((AnalyticsSampleApp) activity.getApplication()).getTracker(AnalyticsSampleApp.TrackerName.APP_TRACKER);
        tracker.setScreenName(sScreenName);
        tracker.send(new HitBuilders.AppViewBuilder()
                .build());
    }

    /**
     * Sends only category and action; the builder gets no label or value.
     */
    public static void sendActivityEvent(Activity activity, AnalyticsEvents.EventCategory eventCategory, AnalyticsEvents.EventAction eventAction) {
        String sEventCategory = eventCategory.name();
        String sEventAction = eventAction.name();

        //<Tracker>
        Tracker tracker = ((AnalyticsSampleApp) activity.getApplication()).getTracker(AnalyticsSampleApp.TrackerName.APP_TRACKER);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(sEventCategory)
                .setAction(sEventAction)
                .build());
    }
    /**
     * Same as sendActivityEvent plus a label supplied by the caller, which is passed through
     * unchanged. The event value is always 0.
     */
    public static void sendActivityEventWithLabel(Activity activity, AnalyticsEvents.EventCategory eventCategory, AnalyticsEvents.EventAction eventAction, String eventLabel) {
        String sEventCategory = eventCategory.name();
        String sEventAction = eventAction.name();
        String sEventLabel = eventLabel;

        //<Tracker>
        Tracker tracker = ((AnalyticsSampleApp) activity.getApplication()).getTracker(AnalyticsSampleApp.TrackerName.APP_TRACKER);
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(sEventCategory)
                        .setAction(sEventAction)
                        .setLabel(sEventLabel)
                        .setValue(0)
                        .build()
        );
    }
    /**
     * Works from any Context, not only an Activity, because the tracker is reached through
     * getApplicationContext().
     */
    public static void sendContextEvent(Context context, AnalyticsEvents.EventCategory eventCategory, AnalyticsEvents.EventAction eventAction) {
        String sEventCategory = eventCategory.name();
        String sEventAction = eventAction.name();
        //<Tracker>
        Tracker tracker = ((AnalyticsSampleApp) context.getApplicationContext()).getTracker(AnalyticsSampleApp.TrackerName.APP_TRACKER);
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(sEventCategory)
                        .setAction(sEventAction)
                        .build()
        );
    }

    /**
     * Sends a label and a long value chosen by the caller, such as a count, in one event.
     */
    public static void sendContextEventWithValue(Context context, AnalyticsEvents.EventCategory eventCategory, AnalyticsEvents.EventAction eventAction, String eventLabel, long eventValue) {
        String sEventCategory = eventCategory.name();
        String sEventAction = eventAction.name();
        String sEventLabel = eventLabel;
        long lEventValue = eventValue;

        //<Tracker>
        Tracker tracker = ((AnalyticsSampleApp) context.getApplicationContext()).getTracker(AnalyticsSampleApp.TrackerName.APP_TRACKER);
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(sEventCategory)
                        .setAction(sEventAction)
                        .setLabel(sEventLabel)
                        .setValue(lEventValue)
                        .build()
        );
    }
}
