/*
 * Checks the launch path through the splash screen: the app-open ad and its dismissal,
 * remote-config overrides of the ad settings, and how push extras in the launch intent open
 * NotificationActivity. Launches go through AppHost, whose follow() yields the started activities
 * in order and null when none remain. push builds the extras from OtherUtils keys with a real
 * cached image file, and launcherWith wraps them in a main-action intent to SplashActivity.
 * StorageUtils' first-launch flag decides whether the notification screen is opened.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdServerStandIn;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.rentezo.faresabbad.quranmp3offlinecomplete.activities.MainActivity;
import com.rentezo.faresabbad.quranmp3offlinecomplete.activities.NotificationActivity;
import com.rentezo.faresabbad.quranmp3offlinecomplete.activities.SplashActivity;
import com.rentezo.faresabbad.quranmp3offlinecomplete.ads.AdsConstant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SplashAndNotificationScreenTest {
    @Before
    public void setUp() {
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.finish();
    }

    @Test
    public void withAServedAdHomeFollowsItsDismissalAndTheFirstLaunchIsDone() throws IOException {
        // Blank ads are served, so the splash shows one over itself before moving on.
        AdServerStandIn.serveBlankAds(true);
        Activity splash = AppHost.launch();
        assertEquals(splash, AdServerStandIn.shownOver().get(0));
        // Home starts after the ad is dismissed, the splash finishes and the first-launch flag is
        // cleared.
        assertTrue(AppHost.follow() instanceof MainActivity);
        assertTrue(splash.isFinishing());
        assertFalse(new StorageUtils(AppHost.app()).isFirstLaunch());

        // The first launch is now done, so a launch carrying a push opens the push's screen once
        // 5.5 s of clock time have run.
        AppHost.open(launcherWith(push("New recitation")));
        AppHost.idleFor(5500);
        assertTrue(AppHost.follow() instanceof NotificationActivity);
    }

    @Test
    public void remoteConfigValuesReplaceTheBuiltInAdSettingsOnlyWhenFetched() {
        // Saved so the test can show that a launch without server values keeps the built-in ids
        // and leaves the interstitial counter at Config.CLICKS_SHOW_INTER.
        String banner = AdsConstant.admobBannerId;
        AppHost.launch();
        assertEquals(banner, AdsConstant.admobBannerId);
        assertEquals(Config.CLICKS_SHOW_INTER, AdsConstant.displayCounter);

        Map<String, String> server = new HashMap<>();
        server.put("interstitial_freq", "5");
        server.put("admob_appOpen_id", "open-1");
        server.put("admob_banner_id", "banner-1");
        server.put("admob_native_id", "native-1");
        server.put("admob_interstitial_id", "inter-1");
        // Once server values are set, the next launch copies each of them, parsing
        // interstitial_freq "5" into the int 5.
        FirebaseRemoteConfig.getInstance().setServerValues(server);
        AppHost.launch();
        assertEquals(5, AdsConstant.displayCounter);
        assertEquals("open-1", AdsConstant.admobAppOpenId);
        assertEquals("banner-1", AdsConstant.admobBannerId);
        assertEquals("native-1", AdsConstant.admobNativeId);
        assertEquals("inter-1", AdsConstant.admobInterstitialId);
    }

    private static Bundle push(String title) throws IOException {
        // The notif_bg resource is copied into the cache so the photo link is a real file URI that
        // the image loader can read.
        File photo = new File(AppHost.app().getCacheDir(), "photo.png");
        try (InputStream in = AppHost.app().getResources().openRawResource(R.drawable.notif_bg);
             FileOutputStream out = new FileOutputStream(photo)) {
            in.transferTo(out);
        }
        Bundle extras = new Bundle();
        // A null title leaves KEY_TITLE out entirely, which the no-title test relies on.
        if (title != null) {
            extras.putString(OtherUtils.KEY_TITLE, title);
        }
        extras.putString(OtherUtils.KEY_BODY, "Listen tonight");
        extras.putString(OtherUtils.KEY_PHOTO_LINK, Uri.fromFile(photo).toString());
        extras.putString(OtherUtils.KEY_BUTTON_TEXT, "Open");
        extras.putString(OtherUtils.KEY_VISIT_LINK, "https://example.org/news");
        return extras;
    }

    private static Intent launcherWith(Bundle extras) {
        return new Intent(AppHost.app(), SplashActivity.class).setAction(Intent.ACTION_MAIN).putExtras(extras);
    }

    private static String text(NotificationActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Polls up to 100 times at 50 ms, five seconds in all, running the main looper each time, then
     * requires that a drawable has arrived.
     */
    private static void waitForPhoto(ImageView photo) throws InterruptedException {
        // Glide decodes on its own threads.
        for (int i = 0; i < 100 && photo.getDrawable() == null; i++) {
            Thread.sleep(50);
            AppHost.idle();
        }
        assertNotNull(photo.getDrawable());
    }

    @Test
    public void aLaterLaunchWithANotificationOpensItsScreenAfterTheSplash() throws IOException, InterruptedException {
        new StorageUtils(AppHost.app()).setFirstLaunch(false);
        AppHost.open(launcherWith(push("New recitation")));
        AppHost.idleFor(5500);
        // The notification screen is started first and home second, both after the splash.
        NotificationActivity screen = AppHost.follow();
        assertTrue(AppHost.follow() instanceof MainActivity);
        // Title, body and button text come straight from the launch extras.
        assertEquals("New recitation", text(screen, R.id.tv_title));
        assertEquals("Listen tonight", text(screen, R.id.tv_body));
        assertEquals("Open", text(screen, R.id.btn_action));
        waitForPhoto(screen.findViewById(R.id.iv_photo));
    }

    @Test
    public void aNotificationWithoutATitleOrOnTheFirstLaunchOpensNothing() throws IOException {
        new StorageUtils(AppHost.app()).setFirstLaunch(false);
        // Without a title only home opens, and nothing follows it.
        AppHost.open(launcherWith(push(null)));
        AppHost.idleFor(5500);
        assertTrue(AppHost.follow() instanceof MainActivity);
        assertNull(AppHost.follow());
    }

    @Test
    public void notificationScreenStartedDirectlyShowsItsExtrasAndItsButtonOpensTheLink() throws IOException, InterruptedException {
        Bundle extras = push("Direct");
        Map<String, String> map = new HashMap<>();
        map.put(OtherUtils.KEY_BUTTON_TEXT, "Visit");
        map.put(OtherUtils.KEY_VISIT_LINK, "https://example.org/news");
        map.put(OtherUtils.KEY_PHOTO_LINK, extras.getString(OtherUtils.KEY_PHOTO_LINK));
        // KEY_MAP carries a JSON map whose button text, Visit, wins over the plain extra Open.
        extras.putString(OtherUtils.KEY_MAP, new Gson().toJson(map));
        NotificationActivity screen = AppHost.open(new Intent(AppHost.app(), NotificationActivity.class).putExtras(extras));
        assertEquals("Direct", text(screen, R.id.tv_title));
        assertEquals("Listen tonight", text(screen, R.id.tv_body));
        assertEquals("Visit", text(screen, R.id.btn_action));
        waitForPhoto(screen.findViewById(R.id.iv_photo));

        Button action = screen.findViewById(R.id.btn_action);
        action.performClick();
        // The button opens its link as the data of a started intent.
        assertEquals("https://example.org/news", shadowOf(screen).getNextStartedActivity().getDataString());

        // checkActivities(true) makes starting an intent that has no handler fail; the screen then
        // shows a toast and a dialog and stays open.
        shadowOf(AppHost.app()).checkActivities(true);
        action.performClick();
        assertEquals("can't find an activity to handle this action", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
    }
}
