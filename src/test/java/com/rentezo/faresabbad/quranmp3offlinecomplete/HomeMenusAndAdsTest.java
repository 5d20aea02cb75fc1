/*
 * Tests the home rows that leave the player, the options menus, the notification request and the
 * ads. Each test starts a fresh process, and openHome is called inside the test, so ad serving,
 * permissions and ad counters can be set before MainActivity is created. Ads come from
 * AdServerStandIn: no ad fills until serveBlankAds(true) is called, and shownOver() records the
 * activity each ad was shown over.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.rentezo.faresabbad.quranmp3offlinecomplete.Screens.tap;
import static com.rentezo.faresabbad.quranmp3offlinecomplete.Screens.row;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.gms.ads.AdServerStandIn;
import com.google.android.gms.ads.AdView;
import com.rentezo.faresabbad.quranmp3offlinecomplete.activities.ListOfflineActivity;
import com.rentezo.faresabbad.quranmp3offlinecomplete.activities.MainActivity;
import com.rentezo.faresabbad.quranmp3offlinecomplete.activities.SettingsActivity;
import com.rentezo.faresabbad.quranmp3offlinecomplete.activities.WebViewActivity;
import com.rentezo.faresabbad.quranmp3offlinecomplete.ads.AdsConstant;
import com.rentezo.faresabbad.quranmp3offlinecomplete.ads.IntertestialAdManager;
import com.rentezo.faresabbad.quranmp3offlinecomplete.services.ServiceOffline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeMenusAndAdsTest {
    private MainActivity home;

    @Before
    public void setUp() {
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.finish();
    }

    private void openHome() {
        home = AppHost.open(new Intent(AppHost.app(), MainActivity.class));
    }

    @Test
    public void rowsTwoFourAndFiveOpenTheReaderAndTheStorePages() {
        openHome();
        // Row 2 opens WebViewActivity on the reader URL. Rows 4 and 5 start ACTION_VIEW intents
        // outside the app, so they are read from the shadow's queue rather than through follow(),
        // which would drop them.
        tap(home, 2);
        WebViewActivity reader = AppHost.follow();
        assertEquals(home.getString(R.string.web_view_url), shadowOf((WebView) shadowOf(reader).getContentView()).getLastLoadedUrl());

        tap(home, 4);
        Intent moreApps = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, moreApps.getAction());
        assertEquals(Config.MORE_APPS_LINK, moreApps.getDataString());

        tap(home, 5);
        Intent rate = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getDataString().endsWith("id=" + home.getPackageName()));
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Every screen's options menu has about, share and settings items, and this helper checks all
     * three in that order.
     */
    private void checkMenus(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.item_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.app_name), dialogText(about, androidx.appcompat.R.id.alertTitle));
        assertEquals("Version 1.0", dialogText(about, android.R.id.message));

        shadowOf(screen).clickMenuItem(R.id.item_share);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share wraps the send intent in a chooser. The text ends with the store id of the
        // package.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + screen.getPackageName()));

        shadowOf(screen).clickMenuItem(R.id.item_settings);
        // Drains the looper before follow(), so the settings activity that the menu started is
        // queued.
        AppHost.idle();
        SettingsActivity settings = AppHost.follow();
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        Preference more = prefs.findPreference("more");
        prefs.onPreferenceTreeClick(more);
        assertEquals("changed something", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeAndPlayerMenusShowAboutShareAndSettings() {
        openHome();
        checkMenus(home);
        tap(home, 0);
        checkMenus(AppHost.follow());
    }

    @Test
    public void homeAsksForNotificationsAndMakesTheChannelOnceGranted() {
        openHome();
        // Opening home requests POST_NOTIFICATIONS. The channel does not exist until a granted
        // result reaches onRequestPermissionsResult with code 1001.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(manager.getNotificationChannel(App.CHANNEL_ID));
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        home.onRequestPermissionsResult(1001, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(manager.getNotificationChannel(App.CHANNEL_ID));
    }

    @Test
    public void bannersAreLoadedAndWithoutFillEveryNavigationFollowsAtOnce() {
        openHome();
        // The banner is added as the first child of the screen's ad container.
        assertTrue(((FrameLayout) home.findViewById(R.id.home_adContainer)).getChildAt(0) instanceof AdView);
        tap(home, 0);
        ListOfflineActivity list = AppHost.follow();
        assertTrue(((FrameLayout) list.findViewById(R.id.bannerId)).getChildAt(0) instanceof AdView);
        // With no ads filled, nothing is shown over any screen, so the navigation to the list
        // happened at once.
        assertEquals(0, AdServerStandIn.shownOver().size());
    }

    @Test
    public void aServedInterstitialPausesThePlayerAndTheNavigationFollowsItsDismissal() {
        AdServerStandIn.serveBlankAds(true);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Starts with displayCounter at 2. In the trace below, opening the list shows no ad, the
        // first row click shows one, the row 1 click shows none, and the row 2 click shows an
        // interstitial.
        AdsConstant.displayCounter = 2;
        openHome();
        int shownBefore = AdServerStandIn.shownOver().size();
        tap(home, 0);
        ListOfflineActivity list = AppHost.follow();
        assertEquals(shownBefore, AdServerStandIn.shownOver().size());
        row(list, 0).performClick();
        AppHost.idleFor(1000);
        assertEquals(shownBefore + 1, AdServerStandIn.shownOver().size());
        assertTrue(App.mediaPlayer.isPlaying());
        assertEquals(0, ServiceOffline.selectedPosition);

        row(list, 1).performClick();
        AppHost.idle();
        row(list, 2).performClick();
        // The interstitial is up as soon as the click returns: playback is paused and the
        // selection stays on 1. After the ad is dismissed, row 2 is selected and plays.
        assertTrue(IntertestialAdManager.adShown);
        assertFalse(App.mediaPlayer.isPlaying());
        assertEquals(1, ServiceOffline.selectedPosition);
        AppHost.idleFor(1000);
        assertFalse(IntertestialAdManager.adShown);
        assertEquals(2, ServiceOffline.selectedPosition);
        assertTrue(App.mediaPlayer.isPlaying());
    }

    @Test
    public void theAppOpenAdShowsWhenTheAppComesBackToTheForeground() {
        AdServerStandIn.serveBlankAds(true);
        openHome();
        int shown = AdServerStandIn.shownOver().size();
        // leave stops home and comeBack restarts it. The app-open ad must then be shown once, over
        // home itself.
        AppHost.leave(home);
        AppHost.idleFor(1000);
        AppHost.comeBack(home);
        assertEquals(shown + 1, AdServerStandIn.shownOver().size());
        assertSame(home, AdServerStandIn.shownOver().get(shown));
    }
}
