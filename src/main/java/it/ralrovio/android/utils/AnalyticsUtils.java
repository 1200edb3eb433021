/*
 * Static helpers that send UI events and screen names to Firebase Analytics and exceptions to
 * Crashlytics. They keep no state of their own, and each call looks up the Firebase instance again
 * through the application context.
 */
package it.ralrovio.android.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsUtils {
    /**
     * When passed as trackEvent's category, this string becomes the Firebase event name, while the
     * ACTION_ values fit its action parameter.
     */
    public static final String CATEGORY_UI_ACTION = "ui_action";
    public static final String ACTION_VIEW_APPEARED = "view_appeared";
    public static final String ACTION_BUTTON_PRESS = "button_press";
    public static final String ACTION_LIST_ITEM_PRESS = "list_item_press";

    /**
     * The category is the event name; action, label and value (when not null) go as its
     * parameters. A null context is ignored.
     */
    public static void trackEvent(Context context, String category, String action, String label, Long value) {
        if (context == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("label", label);
        if (value != null) {
            params.putLong("value", value);
        }
        // Using the application context keeps the analytics singleton from holding a reference to
        // a short-lived activity.
        FirebaseAnalytics.getInstance(context.getApplicationContext()).logEvent(category, params);
    }

    public static void trackScreen(Activity activity, String screenName) {
        // Both arguments must be non-null, otherwise nothing is recorded.
        if (activity == null || screenName == null) {
            return;
        }
        // The activity itself is passed with a null class override, so the screen is recorded
        // against that activity.
        FirebaseAnalytics.getInstance(activity.getApplicationContext())
                .setCurrentScreen(activity, screenName, null);
    }

    public static void trackException(Context context, Exception ex) {
        // Any failure while reporting is logged under the tag "ex" and swallowed, so tracking
        // never throws back to the caller.
        try {
            Crashlytics.logException(ex);
        } catch (Exception e) {
            Log.e("ex", e.getMessage(), e);
        }
    }

}
