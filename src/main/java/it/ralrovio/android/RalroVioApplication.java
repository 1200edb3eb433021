/*
 * Sets up process-wide services once, when the app process starts: crash reporting and Firebase,
 * the local database helper, toast icons, the image loader with memory and disk caching, and, on
 * Android 8.0 and later, the notification channel for the timer. It publishes itself through a
 * static accessor. If SessionVariables holds a stored user id and cookie, it fetches the user's
 * favourite combinations through DataLoader and hands them to DatabaseHelper. It also keeps an
 * in-memory session-verified flag.
 */
package it.ralrovio.android;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;

import it.ralrovio.android.comunication.DataLoader;
import it.ralrovio.android.comunication.RalrovioResponseHandler;
import it.ralrovio.android.comunication.response.Combinations;
import it.ralrovio.android.database.DatabaseHelper;

import ua.com.crosp.solutions.library.prettytoast.PrettyToast;

public class RalroVioApplication extends Application {

    public static final String TIMER_NOTIFICATION_CHANNEL_ID = "TIMER_SERVICE_CHANNEL";

    /**
     * Held only in memory, so it starts as false in every new process.
     */
    private boolean sessionVerified = false;

    private static RalroVioApplication singleton;

    private DatabaseHelper databaseHelper;
    private DataLoader dataLoader;

    /**
     * Returns the instance stored in onCreate, or null if onCreate has not run yet.
     */
    public static RalroVioApplication singleton() {

        return singleton;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());
        FirebaseApp.initializeApp(this);

        // Set after crash reporting starts and before the database and favourites are set up, so
        // singleton() is non-null from here on.
        singleton = this;

        // Must be created before loadFavorites, because that call's success callback writes
        // through databaseHelper.
        databaseHelper = new DatabaseHelper(this);

        PrettyToast.initIcons();
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .decodingOptions(new BitmapFactory.Options())
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        // ImageLoader needs this one-time init before it displays any image. The default options
        // cache images both in memory and on disk.
        ImageLoader.getInstance().init(config);

        // Called once per process here. It returns at once when no user id and cookie are stored.
        loadFavorites();

        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // NotificationChannel exists only from API 26 (Android 8.0). Older versions skip this
        // block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match TIMER_NOTIFICATION_CHANNEL_ID wherever timer notifications
            // are posted. IMPORTANCE_MIN gives the channel the lowest visible importance.
            final NotificationChannel notificationChannel = new NotificationChannel(TIMER_NOTIFICATION_CHANNEL_ID, "timer_service_channel", NotificationManager.IMPORTANCE_MIN);
            notificationChannel.setDescription("Dev It - TIMER CHANNEL");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    public boolean isSessionVerified() {
        return sessionVerified;
    }

    public void setSessionVerified(boolean sessionVerified) {
        this.sessionVerified = sessionVerified;
    }

    /**
     * Requests the logged-in user's favourite combinations with the stored id and cookie. On
     * success it passes the list to databaseHelper.updateFavorites. On failure the local database
     * is left untouched.
     */
    public void loadFavorites() {

        SessionVariables variables = SessionVariables.singleton(this);

        if (!variables.isUserLogged())
            return;

        Integer userId = null;
        String cookie = null;

        if (variables.getUserId() != null && variables.getCookie() != null) {
            userId = variables.getUserId();
            cookie = variables.getCookie();
        }

        DataLoader.getInstance(this).loadFavoritesCombinations(userId, cookie, new RalrovioResponseHandler<Combinations>(this, Combinations.class, null) {

            // HTTP errors are ignored, so the stored favourites stay as they were.
            @Override
            public void onHttpError(VolleyError error) { }

            @Override
            public void onSuccess(Combinations response) {

                databaseHelper.updateFavorites(response.getCombinations());
            }

            @Override
            public boolean onConsumeApplicationError(Combinations response) {
                return true;
            }
        });
    }
}
