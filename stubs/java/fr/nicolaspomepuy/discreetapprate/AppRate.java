// Stand-in for the DiscreetAppRate library (not served by the registry): written from this app's
// call chain in MainActivity, AppRate.with(activity).initialLaunchCount(n).fromTop(b).theme(t)
// .text(resId).retryPolicy(p).checkAndShow(). It counts launches in SharedPreferences and, from
// the n-th launch on, shows a prompt with the given text: "OK" opens the store page and the prompt
// never comes back; "Cancel" puts it off, and under EXPONENTIAL the launch count it waits for
// doubles each time.
package fr.nicolaspomepuy.discreetapprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;

public class AppRate {

    static final String PREFS_NAME = "app_rate";
    static final String KEY_LAUNCH_COUNT = "launch_count";
    static final String KEY_TIMES_DECLINED = "times_declined";
    static final String KEY_RATED = "rated";

    private final Activity activity;
    private int initialLaunchCount;
    private boolean fromTop;
    private AppRateTheme theme;
    private int textResId;
    private RetryPolicy retryPolicy;

    private AppRate(Activity activity) {
        this.activity = activity;
    }

    public static AppRate with(Activity activity) {
        return new AppRate(activity);
    }

    public AppRate initialLaunchCount(int initialLaunchCount) {
        this.initialLaunchCount = initialLaunchCount;
        return this;
    }

    public AppRate fromTop(boolean fromTop) {
        this.fromTop = fromTop;
        return this;
    }

    public AppRate theme(AppRateTheme theme) {
        this.theme = theme;
        return this;
    }

    public AppRate text(int textResId) {
        this.textResId = textResId;
        return this;
    }

    public AppRate retryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    /** Counts this launch and shows the prompt when the launch count has reached the one due. */
    public void checkAndShow() {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        int launchCount = prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1;
        prefs.edit().putInt(KEY_LAUNCH_COUNT, launchCount).apply();
        if (prefs.getBoolean(KEY_RATED, false)) {
            return;
        }
        final int timesDeclined = prefs.getInt(KEY_TIMES_DECLINED, 0);
        int due = initialLaunchCount;
        if (retryPolicy == RetryPolicy.EXPONENTIAL) {
            due = initialLaunchCount << timesDeclined;
        }
        if (launchCount < due) {
            return;
        }
        int dialogTheme = theme == AppRateTheme.DARK
                ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
        AlertDialog dialog = new AlertDialog.Builder(activity, dialogTheme)
                .setMessage(textResId)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        prefs.edit().putBoolean(KEY_RATED, true).apply();
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            Log.w("AppRate", "no store app to rate in", e);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        prefs.edit().putInt(KEY_TIMES_DECLINED, timesDeclined + 1).apply();
                    }
                })
                .create();
        dialog.getWindow().setGravity(fromTop ? Gravity.TOP : Gravity.BOTTOM);
        dialog.show();
    }
}
