/*
 * Gathers the UI steps and shared scenarios that both player tests use. Each acts through views,
 * menus and intents as a user would, then asserts on App's shared mediaPlayer or on the posted
 * notification. Steps that start work end with an AppHost idle so queued work runs before the
 * caller asserts: tap advances one simulated second, while click only drains what is already due.
 * Scenarios take the screen or service under test as a parameter, so the offline and online
 * players pass identical checks.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.IntSupplier;

/**
 * What the tests do on the app's screens, as a user would.
 */
final class Screens {
    private Screens() {
    }

    /**
     * The position must already have a bound view holder; for an unbound one the lookup returns
     * null and reading itemView throws NullPointerException.
     */
    static View row(Activity screen, int position) {
        return ((RecyclerView) screen.findViewById(R.id.recyclerview)).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Counts the adapter's items rather than the laid-out views, so it reflects a filter as soon
     * as the text changes.
     */
    static int rowCount(Activity screen) {
        return ((RecyclerView) screen.findViewById(R.id.recyclerview)).getAdapter().getItemCount();
    }

    /**
     * Taps a row of the screen's list and lets a second pass.
     */
    static void tap(Activity screen, int position) {
        row(screen, position).performClick();
        AppHost.idleFor(1000);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        AppHost.idle();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the drawable was created from, so callers compare it with R.drawable
     * ids.
     */
    static int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * With the list's first surah playing, drives the player of the service from its
     * notification's actions and then from its media session; position reads the service's
     * selected position.
     */
    static void notificationAndSessionDrive(Class<? extends Service> service, IntSupplier position) throws Exception {
        // Actions are indexed previous 0, play/pause 1, next 2: action 1 sent twice pauses and
        // then resumes, and next then previous move between rows 0 and 1.
        playerNotification().actions[1].actionIntent.send();
        AppHost.idle();
        assertFalse(App.mediaPlayer.isPlaying());
        playerNotification().actions[1].actionIntent.send();
        AppHost.idle();
        assertTrue(App.mediaPlayer.isPlaying());
        playerNotification().actions[2].actionIntent.send();
        AppHost.idle();
        assertEquals(1, position.getAsInt());
        playerNotification().actions[0].actionIntent.send();
        AppHost.idle();
        assertEquals(0, position.getAsInt());

        // The session callback is called directly: pause and play take effect at once, while skips
        // and seeks are followed by an idle before the position is read.
        MediaSessionCompat.Callback session = AppHost.mediaSessionCallback(AppHost.service(service));
        session.onPause();
        assertFalse(App.mediaPlayer.isPlaying());
        session.onPlay();
        assertTrue(App.mediaPlayer.isPlaying());
        session.onSkipToNext();
        AppHost.idle();
        assertEquals(1, position.getAsInt());
        session.onSkipToPrevious();
        AppHost.idle();
        assertEquals(0, position.getAsInt());
        session.onSeekTo(20_000);
        AppHost.idle();
        assertTrue(App.mediaPlayer.getCurrentPosition() >= 20_000);
    }

    /**
     * The player's list button, tapped twice: the list slides away and comes back.
     */
    static void listButtonHidesAndShowsTheList(Activity list) {
        View rvList = list.findViewById(R.id.rvList);
        click(list, R.id.btn_list);
        // The extra second lets the hide and show animations finish before visibility is checked.
        AppHost.idleFor(1000);
        assertEquals(View.INVISIBLE, rvList.getVisibility());
        click(list, R.id.btn_list);
        AppHost.idleFor(1000);
        assertEquals(View.VISIBLE, rvList.getVisibility());
    }

    /**
     * The player menu's Stop, tapped twice: the surah is paused at its start each time.
     */
    static void stopTwiceLeavesThePlayerPausedAtTheStart(Activity player) {
        // Stop is picked twice, so a second stop on an already stopped player must also leave it
        // paused at position 0.
        for (int tap = 0; tap < 2; tap++) {
            shadowOf(player).clickMenuItem(R.id.item_stop);
            AppHost.idle();
            assertFalse(App.mediaPlayer.isPlaying());
            assertEquals(0, App.mediaPlayer.getCurrentPosition());
        }
    }

    /**
     * Under repeat one, with the surah dragged to points across its last two seconds, the
     * once-a-second check lands before its end at some and after it at others: each time the
     * surah plays again from near the start.
     */
    static void repeatOneReplaysFromTheLastTwoSeconds() {
        // Twenty seek points, from TRACK_MS − 2000 up to TRACK_MS − 100 in 100 ms steps; four
        // seconds after each, the surah must be playing again within 6 s of its start.
        for (int point = AppHost.TRACK_MS - 2000; point < AppHost.TRACK_MS; point += 100) {
            App.mediaPlayer.seekTo(point);
            AppHost.idleFor(4000);
            assertTrue("from " + point, App.mediaPlayer.isPlaying());
            assertTrue("from " + point, App.mediaPlayer.getCurrentPosition() < 6000);
        }
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid and package; changing the default ringtone
     * requires this access.
     */
    static void allowWriteSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) AppHost.app().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), AppHost.app().getPackageName(), mode);
    }

    /**
     * Long-presses a row of the list and picks an item of the surah menu.
     */
    static void surahMenu(Activity list, int position, int itemId) {
        // The popup is never clicked on screen; its listener is handed the item looked up by id,
        // and then queued work runs.
        row(list, position).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        AppHost.idle();
    }

    /**
     * Sets the second surah as ringtone, then shares the first: the ringtone's copy stays, and the
     * chooser hands on audio that another app can open and read whole.
     */
    static void shareKeepsTheRingtoneAndSendsReadableAudio(Activity list) throws IOException {
        // Storage permissions and write-settings access are granted first so that setting the
        // ringtone can succeed.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        surahMenu(list, 1, R.id.item_set_ring);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(list, RingtoneManager.TYPE_RINGTONE);
        // The ringtone URI points to a file path, and a non-empty file shows the copy was written.
        assertTrue(new File(ringtone.getPath()).length() > 0);

        surahMenu(list, 0, R.id.item_share);
        // Checked again after sharing: sharing must not empty or remove the ringtone's copy.
        assertTrue(new File(ringtone.getPath()).length() > 0);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI is opened through the content resolver, as a receiving app would open it,
        // and must yield the same bytes as row 0's asset offline/001.mp3.
        try (InputStream shared = list.getContentResolver().openInputStream(stream);
             InputStream asset = list.getAssets().open("offline/001.mp3")) {
            assertArrayEquals(asset.readAllBytes(), shared.readAllBytes());
        }
    }

    /**
     * The players' notification, id 11.
     */
    static Notification playerNotification() {
        // Returns null when no notification with id 11 is posted, which the tests assert after a
        // dismissal.
        NotificationManager manager = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(11);
    }
}
