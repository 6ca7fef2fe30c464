/*
 * Records Firebase Analytics events and user properties keyed by AnalyticsNames. Both methods get
 * the measurement instance for the context and check the name first. A valid name is recorded
 * under the "app" origin. A rejected name is instead reported with the "_ev" parameter, the name
 * trimmed to a limit, and the original length.
 */
package jp.vellevio.webmemo.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.cv;
import com.google.android.gms.internal.dq;
import com.google.android.gms.internal.ee;
import com.google.android.gms.measurement.AppMeasurement;

public final class FirebaseEventLogger {

    /**
     * Firebase Analytics イベントを記録します。
     */
    public static void logEvent(Context context, AnalyticsNames.EventName eventName) {
        com.google.firebase.a.a firebaseAnalytics = dq.a(context).g;
        String name = eventName.key;
        AppMeasurement measurement = firebaseAnalytics.a.f;
        Bundle params = new Bundle();
        cv.V();
        // The name "_iap" skips the check. No EventName key equals it, so every event logged here
        // is validated.
        if (!"_iap".equals(name)) {
            // イベント名が無効な場合はエラーとして記録して終了する
            int error = measurement.a.i().b(name);
            // A nonzero result means the name was rejected, so the error is reported and the
            // method returns without logging the event.
            if (error != 0) {
                measurement.a.i();
                String trimmedName = ee.a(name, cv.y(), true);
                int length = name != null ? name.length() : 0;
                measurement.a.i().a(error, "_ev", trimmedName, length);
                return;
            }
        }
        // The parameter Bundle is empty, so only the event name is recorded.
        measurement.a.h().a("app", name, params);
    }

    /**
     * Firebase Analytics のユーザーデータ項目を変更します。
     */
    public static void setUserProperty(Context context, AnalyticsNames.UserProperty propertyName, String value) {
        com.google.firebase.a.a firebaseAnalytics = dq.a(context).g;
        String name = propertyName.key;
        AppMeasurement measurement = firebaseAnalytics.a.f;
        // 項目名が無効な場合はエラーとして記録する
        int error = measurement.a.i().d(name);
        // Unlike logEvent, there is no exempt name; a rejected property name is reported and the
        // value is dropped.
        if (error != 0) {
            measurement.a.i();
            String trimmedName = ee.a(name, cv.z(), true);
            int length = name != null ? name.length() : 0;
            measurement.a.i().a(error, "_ev", trimmedName, length);
        } else {
            measurement.a("app", name, value);
        }
    }
}
