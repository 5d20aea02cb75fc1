/*
 * Application subclass that holds process-wide state (the shared MediaPlayer, a playback STATE,
 * the current SurahItem) and drives app-open ads. onCreate registers it both as a process
 * lifecycle observer and for activity callbacks. onActivityStarted records the foreground
 * activity, and onStart, fired when the app as a whole comes to the foreground, asks the inner
 * manager to show an ad on that activity unless it is the splash screen. The manager keeps at most
 * one ad, treats it as usable for four hours, shows it once, and after dismissal or a failed show
 * clears it and loads the next.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.rentezo.faresabbad.quranmp3offlinecomplete.activities.SplashActivity;
import com.rentezo.faresabbad.quranmp3offlinecomplete.ads.AdsConstant;
import com.rentezo.faresabbad.quranmp3offlinecomplete.models.SurahItem;

import java.util.Date;

public class App extends Application implements Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {
    public static final String CHANNEL_ID = "Notif_Channel";
    /**
     * Assigned in onCreate, so it is null until the Application has been created.
     */
    public static App instance;
    /**
     * Shared player that ApplovinUtils pauses and restarts around interstitials; null when nothing
     * has been set.
     */
    public static MediaPlayer mediaPlayer = null;

    /**
     * ApplovinUtils sets this to 1 or 2 when it pauses a playing player for an ad, and checks it
     * again when resuming.
     */
    public static int STATE = 0;
    public SurahItem surahItem = null;
    public String nameOfButtonClick = "";

    private static final String TAG = "MyApplication";

    private AppOpenAdManager appOpenAdManager;

    /**
     * Target for app-open ads; it is not updated while an ad is showing, so an activity started
     * during the ad is never recorded.
     */
    private Activity currentActivity;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Secondary processes need their own WebView data directory
            String processName = ApiCompat.getProcessName();
            // The main process is named after the package, so only other processes get a suffix;
            // it must be set before any WebView is used in that process.
            if (!getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }

        // Makes onStart below run once each time the whole app moves to the foreground, not once
        // per activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // Needed so onActivityStarted can keep currentActivity current for the ad manager.
        registerActivityLifecycleCallbacks(this);

        appOpenAdManager = new AppOpenAdManager();

        // The channel is created at startup below API 33, where POST_NOTIFICATIONS does not exist,
        // and from 33 when it is already granted. The static method can be called again later,
        // once permission exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            createNotifactionChannel(this);
        }
    }

    /**
     * Does nothing below API 26, where channels do not exist; the sound is cleared so the playback
     * notification stays silent.
     */
    public static void createNotifactionChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = ApiCompat.createChannel(CHANNEL_ID, "Now Playing", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(context.getString(R.string.app_name));
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // If the manager is missing, the channel is built but never registered.
            if (manager != null) {
                channel.setSound(null, null);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                manager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);

        // Goes through the one-argument overload, so the empty listener is used and nothing waits
        // for the ad.
        if (!(currentActivity instanceof SplashActivity)) {
            appOpenAdManager.showAdIfAvailable(currentActivity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Skipped while an ad is on screen, so the ad's own activity does not replace the real
        // target.
        if (!appOpenAdManager.isShowingAd) {
            currentActivity = activity;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public void loadAd(Activity activity) {
        appOpenAdManager.loadAd(activity);
    }

    /**
     * The listener fires once the ad closes or fails to show, or at once when no ad is ready, but
     * not when an ad is already showing, because that path returns without calling it.
     */
    public void showAdIfAvailable(Activity activity, OnShowAdCompleteListener listener) {
        appOpenAdManager.showAdIfAvailable(activity, listener);
    }

    public interface OnShowAdCompleteListener {
        void onShowAdComplete();
    }

    /**
     * isLoadingAd and isShowingAd guard against overlapping loads and shows; loadTime dates the
     * held ad.
     */
    private class AppOpenAdManager {
        private static final String LOG_TAG = "AppOpenAdManager";
        private AppOpenAd appOpenAd = null;
        private boolean isLoadingAd = false;
        private boolean isShowingAd = false;
        /**
         * Epoch milliseconds of the last successful load; 0 until the first load completes.
         */
        private long loadTime = 0;

        public AppOpenAdManager() {
        }

        private void loadAd(Context context) {
            // At most one request is in flight, and none is made while a fresh ad is held; both
            // callbacks clear isLoadingAd so a later call can retry.
            if (isLoadingAd || isAdAvailable()) {
                return;
            }
            isLoadingAd = true;
            AdRequest request = new AdRequest.Builder().build();
            AppOpenAd.load(context, AdsConstant.admobAppOpenId, request, new AppOpenAd.AppOpenAdLoadCallback() {
                @Override
                public void onAdLoaded(AppOpenAd ad) {
                    appOpenAd = ad;
                    isLoadingAd = false;
                    loadTime = (new Date()).getTime();
                    Log.d(LOG_TAG, "onAdLoaded.");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    isLoadingAd = false;
                    Log.d(LOG_TAG, "onAdFailedToLoad: " + loadAdError.getMessage());
                }
            });
        }

        /**
         * Example: loaded 3 hours ago gives 10,800,000 ms < 4 × 3,600,000 = 14,400,000, so true;
         * at exactly 4 hours the test is false.
         */
        private boolean wasLoadTimeLessThanNHoursAgo(long hours) {
            long dateDifference = (new Date()).getTime() - loadTime;
            long numMilliSecondsPerHour = 3600000;
            return (dateDifference < (numMilliSecondsPerHour * hours));
        }

        private boolean isAdAvailable() {
            // An ad counts as available only if it exists and was loaded less than four hours ago;
            // older ads are ignored until a new load replaces them.
            return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
        }

        private void showAdIfAvailable(final Activity activity) {
            showAdIfAvailable(activity, new OnShowAdCompleteListener() {
                @Override
                public void onShowAdComplete() {
                }
            });
        }

        private void showAdIfAvailable(final Activity activity, @NonNull final OnShowAdCompleteListener onShowAdCompleteListener) {
            if (isShowingAd) {
                Log.d(LOG_TAG, "The app open ad is already showing.");
                return;
            }

            // The listener is told right away so the caller can continue, and a load is started so
            // an ad may be ready next time.
            if (!isAdAvailable()) {
                Log.d(LOG_TAG, "The app open ad is not ready yet.");
                onShowAdCompleteListener.onShowAdComplete();
                if (currentActivity != null) {
                    loadAd(currentActivity);
                }
                return;
            }

            Log.d(LOG_TAG, "Will show ad.");
            // The callback is attached before show so dismissal and failure are always caught and
            // the state is reset.
            appOpenAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Set the reference to null so isAdAvailable() returns false.
                            appOpenAd = null;
                            isShowingAd = false;

                            Log.d(LOG_TAG, "onAdDismissedFullScreenContent.");

                            onShowAdCompleteListener.onShowAdComplete();
                            // Reloads straight away so the next foreground event can find an ad
                            // ready.
                            loadAd(activity);
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            appOpenAd = null;
                            isShowingAd = false;

                            Log.d(LOG_TAG, "onAdFailedToShowFullScreenContent: " + adError.getMessage());

                            onShowAdCompleteListener.onShowAdComplete();
                            loadAd(activity);
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when fullscreen content is shown.
                            Log.d(LOG_TAG, "onAdShowedFullScreenContent.");
                        }
                    });
            // Set before show so repeated calls return early and onActivityStarted ignores the ad
            // activity.
            isShowingAd = true;
            appOpenAd.show(activity);
        }
    }
}
