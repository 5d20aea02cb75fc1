/*
 * Shows the splash image, fetches ad settings, then leaves for MainActivity after an app-open ad
 * attempt. When started with extras after the first launch, it packs the notification fields into
 * a JSON map and schedules NotificationActivity with TYPE_BACKGROUND. fetchAndActivate copies
 * Remote Config values into static AdsConstant fields and only then calls displayWelcomeMessage,
 * so the ad load uses the fetched app-open id or, if the fetch failed, whatever AdsConstant
 * already held. Every ad outcome (shown and dismissed, failed to show, or failed to load) starts
 * MainActivity, clears the first-launch flag and finishes the splash.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.rentezo.faresabbad.quranmp3offlinecomplete.OtherUtils;
import com.rentezo.faresabbad.quranmp3offlinecomplete.R;
import com.rentezo.faresabbad.quranmp3offlinecomplete.StorageUtils;
import com.rentezo.faresabbad.quranmp3offlinecomplete.ads.AdsConstant;

import java.util.HashMap;
import java.util.Map;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";

    StorageUtils storageUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        ImageView splashView = findViewById(R.id.splashscreen);

        Glide.with(this)
                .load(R.drawable.sprite_large)
                .into(splashView);

        storageUtils = new StorageUtils(this);
        Intent intent = getIntent();
        // Extras are forwarded only once first launch is no longer flagged. Leaving the splash
        // for MainActivity clears the flag.
        if (intent.getExtras() != null && !storageUtils.isFirstLaunch()) {
            Log.d(TAG, "onCreate: HAS EXTRAS BUNDLED");

            Bundle extras = intent.getExtras();

            Map<String, String> data = new HashMap<>();
            // Missing extras become empty strings so the map holds no nulls; the visit link alone
            // gets a non-empty placeholder default.
            data.put(OtherUtils.KEY_PHOTO_LINK, extras.getString(OtherUtils.KEY_PHOTO_LINK, ""));
            data.put(OtherUtils.KEY_BUTTON_TEXT, extras.getString(OtherUtils.KEY_BUTTON_TEXT, ""));
            data.put(OtherUtils.KEY_VISIT_LINK, extras.getString(OtherUtils.KEY_VISIT_LINK, "visit_link"));

            data.put(OtherUtils.KEY_TITLE,extras.getString(OtherUtils.KEY_TITLE, ""));
            data.put(OtherUtils.KEY_BODY,extras.getString(OtherUtils.KEY_BODY, ""));

            Intent appIntent = new Intent(this, NotificationActivity.class);
            // The activity is started from the application context, which needs
            // FLAG_ACTIVITY_NEW_TASK because that context has no task of its own.
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle b = new Bundle();
            b.putInt(OtherUtils.KEY_TYPE, OtherUtils.TYPE_BACKGROUND);

            b.putString(OtherUtils.KEY_MAP, new Gson().toJson(data));

            appIntent.putExtras(b);


            // The "empty" default marks an absent title: with no title extra nothing is scheduled,
            // while a title that is present but empty still schedules the screen.
            if (!extras.getString(OtherUtils.KEY_TITLE,"empty").equals("empty")) {

                // The delayed start uses the application context, so it fires after 5000 ms even
                // if the splash has already finished by then.
                new Handler(getMainLooper()).postDelayed(() -> getApplicationContext().startActivity(appIntent), 5000);
            }


        } else {
            Log.d(TAG, "onCreate: HAS NO EXTRAS");
        }


        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Fetches within 3600 seconds of the last successful one are served from cached values
        // instead of the network.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        // The complete listener runs on success and on failure alike
        firebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(SplashActivity.this, task -> {
                    if (task.isSuccessful()) {
                        boolean updated = task.getResult();
                        // The frequency is read as a double and cast, so 2.9 becomes 2; keys with
                        // no value read as 0 here and as empty strings below.
                        AdsConstant.displayCounter = (int) firebaseRemoteConfig.getDouble("interstitial_freq");
                        AdsConstant.admobAppOpenId = firebaseRemoteConfig.getString("admob_appOpen_id");
                        AdsConstant.admobBannerId = firebaseRemoteConfig.getString("admob_banner_id");
                        AdsConstant.admobNativeId = firebaseRemoteConfig.getString("admob_native_id");
                        AdsConstant.admobInterstitialId = firebaseRemoteConfig.getString("admob_interstitial_id");
                    }
                    displayWelcomeMessage();
                });


    }


    /**
     * Loads an app-open ad with the id in AdsConstant and shows it over the splash as soon as it
     * loads. Both full-screen callbacks, dismissal and failure to show, start MainActivity, clear
     * the first-launch flag and finish immediately; a load failure takes the delayed path below.
     */
    private void displayWelcomeMessage() {
        AdRequest adRequest = new AdRequest.Builder().build();
        AppOpenAd.load(this, AdsConstant.admobAppOpenId, adRequest,
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd appOpenAd) {
                        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                                SplashActivity.this.startActivity(intent);
                                storageUtils.setFirstLaunch(false);
                                finish();
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                                SplashActivity.this.startActivity(intent);
                                storageUtils.setFirstLaunch(false);
                                finish();
                            }
                        });
                        appOpenAd.show(SplashActivity.this);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Waits 2500 ms before leaving the splash. The splash finishes 500 ms
                        // after MainActivity starts; the ad callbacks above finish it at once.
                        new Handler(getMainLooper()).postDelayed(() -> {
                            storageUtils.setFirstLaunch(false);
                            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                            SplashActivity.this.startActivity(intent);
                            new Handler(getMainLooper()).postDelayed(() -> {
                                try {
                                    SplashActivity.this.finish();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }, 500);
                        }, 2500);
                    }
                });


    }


}
