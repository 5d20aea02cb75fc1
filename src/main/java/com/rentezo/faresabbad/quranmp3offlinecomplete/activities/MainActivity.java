/*
 * Serves as the home screen: onCreate fills a vertical RecyclerView with six HomeItem tiles, and
 * HomeAdapter reports taps back through onClick(pos), where the tile index picks the destination.
 * The offline, online, reader and favorites tiles go through ApplovinUtils.ShowInterstitial and
 * start their activity from its end() callback, after per-tile checks for connectivity or saved
 * favorites; the more-apps and rate tiles launch directly. onCreate also triggers the App-level
 * app-open ad, runs the consent flow in requestAd, and creates the notification channel once
 * posting notifications is allowed. initializeMobileAdsSdk is reached only through requestAd and
 * is guarded so its body runs once per activity instance.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.rentezo.faresabbad.quranmp3offlinecomplete.App;
import com.rentezo.faresabbad.quranmp3offlinecomplete.ApplovinUtils;
import com.rentezo.faresabbad.quranmp3offlinecomplete.R;
import com.rentezo.faresabbad.quranmp3offlinecomplete.Utils;
import com.rentezo.faresabbad.quranmp3offlinecomplete.adapters.HomeAdapter;
import com.rentezo.faresabbad.quranmp3offlinecomplete.ads.BannerAdManager;
import com.rentezo.faresabbad.quranmp3offlinecomplete.ads.IntertestialAdManager;
import com.rentezo.faresabbad.quranmp3offlinecomplete.callbacks.CallbackHome;
import com.rentezo.faresabbad.quranmp3offlinecomplete.database.DatabaseHelper;
import com.rentezo.faresabbad.quranmp3offlinecomplete.models.HomeItem;
import com.rentezo.faresabbad.quranmp3offlinecomplete.models.SurahItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity implements CallbackHome {
    private static final String TAG = "MainActivity";
    RecyclerView recyclerView;
    /**
     * Assigned in requestAd before any use; the consent callbacks and initializeMobileAdsSdk read
     * canRequestAds from it, so initializeMobileAdsSdk must not run before requestAd has set it.
     */
    private ConsentInformation consentInformation;


    /**
     * Guards initializeMobileAdsSdk: requestAd can call it twice, once synchronously when consent
     * stored from an earlier session already allows ads and again from the consent-form callback,
     * and getAndSet(true) lets only the first call through. Being an instance field, it starts
     * over as false when the activity is recreated.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }


    /**
     * Returns true for every item, including ids not matched below, so no selection is handed on
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_about:
                Utils.launchAbout(this);
                break;
            case R.id.item_settings:
                Utils.launchSettings(this);
                break;
            case R.id.item_share:
                Utils.shareApp(this);
                break;
        }

        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_main);
        recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The order of these items fixes the positions handled in onClick: 0 offline, 1 online, 2
        // web reader, 3 favorites, 4 more apps, 5 rate; adding or reordering tiles needs the
        // switch updated to match.
        ArrayList<HomeItem> homeData = new ArrayList<>();
        homeData.add(new HomeItem(getResources().getString(R.string.menu_item_offline), getResources().getString(R.string.home_item), R.drawable.ic_no_wifi));
        homeData.add(new HomeItem(getResources().getString(R.string.menu_item_online), getResources().getString(R.string.home_item), R.drawable.ic_wifi));
        homeData.add(new HomeItem(getResources().getString(R.string.menu_item_quran_listen_read), "\u0642\u0631\u0627\u0621\u0629 \u0648 \u062a\u062a\u0628\u0639", R.drawable.ic_quran));
        homeData.add(new HomeItem(getResources().getString(R.string.menu_item_favorite_items), "\u062a\u0637\u0628\u06cc\u0642\u0627\u062a \u0627\u0633\u0644\u0627\u0645\u06cc\u06c1", R.drawable.ic_unlike));
        homeData.add(new HomeItem(getResources().getString(R.string.menu_item_more_apps), "\u062a\u0637\u0628\u06cc\u0642\u0627\u062a \u0627\u0633\u0644\u0627\u0645\u06cc\u06c1", R.drawable.ic_more_app));
        homeData.add(new HomeItem(getResources().getString(R.string.menu_item_rate_app), "\u0642\u06cc\u0645 \u06be\u0630\u0627 \u0627\u0644\u062a\u0637\u0628\u06cc\u0642 + \u062a\u0639\u0644\u06cc\u0642 \u0639\u0644\u06cc\u06c1 \u062c\u0632\u0627\u06a9 \u0627\u0644\u0644\u06c1 \u062e\u06cc\u0631\u0627", R.drawable.ic_rate_us));
        // The activity is passed as the CallbackHome, which is how tile taps reach onClick.
        HomeAdapter adapter = new HomeAdapter(MainActivity.this, this, homeData);
        recyclerView.setAdapter(adapter);


        ((App) getApplication()).loadAd(this);
        ((App) getApplication()).showAdIfAvailable(this, () -> {
        });

        // Starts the consent flow after the App-level app-open ad calls; banner and interstitial
        // managers are created only once consent allows ad requests.
        requestAd();


        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions create
        // the channel at once; when the permission is missing, channel creation waits for
        // onRequestPermissionsResult.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1001);
            } else {
                App.createNotifactionChannel(getApplicationContext());

            }
        } else {
            App.createNotifactionChannel(getApplicationContext());
        }


    }


    /**
     * Ignores requestCode and grantResults and rechecks the permission itself, so the channel is
     * created only when notifications are granted, whichever request produced this result; a
     * denial does nothing, and any exception from channel creation is swallowed.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (checkCallingOrSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            try {
                App.createNotifactionChannel(getApplicationContext());
            } catch (Exception e) {

            }
        }
    }


    /**
     * pos is the tile index from the list built in onCreate; positions outside 0 to 5 fall to
     * default and do nothing.
     */
    @Override
    public void onClick(int pos) {
        switch (pos) {
            case 0:
                ApplovinUtils.ShowInterstitial(MainActivity.this, new ApplovinUtils.onrun() {
                    final boolean paused = false;

                    @Override
                    public void make() {
                    }

                    @Override
                    public void end() {
                        // The chosen mode is stored on the App instance rather than in the intent,
                        // and is set before ListOfflineActivity starts so the value is in place
                        // when it launches.
                        App.getInstance().nameOfButtonClick = Utils.OFFLINE;
                        Intent intentMain = new Intent(MainActivity.this, ListOfflineActivity.class);
                        MainActivity.this.startActivity(intentMain);
                    }
                });
                break;

            case 1:
                // Connectivity is checked before the interstitial, so with no network the dialog
                // appears and no ad is shown.
                if (Utils.checkNetworkConnectivity(MainActivity.this)) {

                    ApplovinUtils.ShowInterstitial(MainActivity.this, new ApplovinUtils.onrun() {
                        final boolean paused = false;

                        @Override
                        public void make() {
                        }

                        @Override
                        public void end() {
                            App.getInstance().nameOfButtonClick = Utils.ONLINE;
                            Intent intentMain = new Intent(MainActivity.this, ListOnlineActivity.class);
                            MainActivity.this.startActivity(intentMain);
                        }
                    });

                } else {
                    Utils.showDialogInternet(MainActivity.this);
                }
                break;

            case 2:
                ApplovinUtils.ShowInterstitial(MainActivity.this, new ApplovinUtils.onrun() {
                    final boolean paused = false;
                    @Override
                    public void make() {
                    }

                    @Override
                    public void end() {
                        Intent activityChangeIntent = new Intent(MainActivity.this, WebViewActivity.class);
                        // The page URL comes from the web_view_url string resource and travels
                        // under the "link" extra key.
                        activityChangeIntent.putExtra("link", getString(R.string.web_view_url));
                        MainActivity.this.startActivity(activityChangeIntent);
                    }
                });

                break;
            case 3:
                // Favorites are read from the database at tap time, before any ad, so a null or
                // empty result shows a toast without an interstitial.
                DatabaseHelper databaseHelper = new DatabaseHelper(MainActivity.this);
                ArrayList<SurahItem> favData = databaseHelper.getFavoriteItems();

                if (favData != null && !favData.isEmpty()) {
                    ApplovinUtils.ShowInterstitial(MainActivity.this, new ApplovinUtils.onrun() {

                        @Override
                        public void make() {
                        }

                        @Override
                        public void end() {
                            App.getInstance().nameOfButtonClick = Utils.FAVORITE;
                            // Favorites reuse ListOfflineActivity; the FAVORITE value stored on
                            // App is what distinguishes this launch from the offline tile.
                            Intent intentMain = new Intent(MainActivity.this, ListOfflineActivity.class);
                            MainActivity.this.startActivity(intentMain);
                        }
                    });

                } else {
                    Toast.makeText(MainActivity.this, R.string.toast_no_favorites, Toast.LENGTH_SHORT).show();
                }
                break;
            case 4:
                // Tiles 4 and 5 open directly, without an interstitial.
                Utils.launchMoreApps(MainActivity.this);
                break;

            case 5:
                Utils.launchRateApp(MainActivity.this);
                break;


            default:
                break;
        }

    }


    /**
     * Builds consent parameters with default debug settings and asks the User Messaging Platform
     * to refresh consent status asynchronously. On success it loads and shows the consent form if
     * one is needed; that callback runs whether the form was shown, not required, or failed, and
     * then starts the ads SDK if ads may be requested. A failed update is only logged. The check
     * after the request uses consent stored from earlier sessions, so returning users get ads
     * without waiting for the round trip.
     */
    public void requestAd() {
        // Set tag for under age of consent. Here false means users are not under age
        // of consent.
        ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(this).build();
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setConsentDebugSettings(debugSettings)
                .setTagForUnderAgeOfConsent(false)
                .build();
        consentInformation =  UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(this, params,
                () -> {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, formError ->
                    {
                        // Consent has been gathered.
                        String message = String.format(" Consent %s: %s",
                                formError != null ? formError.getErrorCode() : "",
                                formError != null ? formError.getMessage() : "");
                        // formError is null when gathering succeeded, which logs " Consent : "
                        // with both fields empty.
                        Log.w(TAG,message);

                        if (consentInformation.canRequestAds()) {
                            initializeMobileAdsSdk();
                        }
                    });
                },
                requestConsentError ->
                        Log.w(TAG," Consent "+ String.format("%s: %s",
                                requestConsentError.getErrorCode(),
                                requestConsentError.getMessage())));

        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdk();
        }

    }
    /**
     * Starts a background thread that initializes MobileAds and sets the request configuration
     * with a test device list; then, if canRequestAds is true, starts another initialization
     * thread and creates the interstitial and banner managers on the calling thread, the banner
     * bound to home_adContainer.
     */
    private void initializeMobileAdsSdk() {
        // getAndSet is atomic, so of any number of calls only the first sees false and continues.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        // Initialize the Google Mobile Ads SDK on a background thread.

        new Thread(
                () -> {
                    MobileAds.initialize(this, initializationStatus -> {});
                    MobileAds.setRequestConfiguration(
                            new RequestConfiguration.Builder()
                                    .setTestDeviceIds(Collections.singletonList("3E5882A00228D2724387D7030891A042"))
                                    .build()
                    );
                })
                .start();


        if (consentInformation.canRequestAds()) {
            new Thread(
                    () -> MobileAds.initialize(this, initializationStatus -> {})
            ).start();

            // These managers are built only here, so they exist only when consent allows ads.
            new IntertestialAdManager(MainActivity.this);
            new BannerAdManager(MainActivity.this, findViewById(R.id.home_adContainer));
        }
    }

}
