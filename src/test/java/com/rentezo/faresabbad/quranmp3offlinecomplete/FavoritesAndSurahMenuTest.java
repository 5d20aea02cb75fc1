/*
 * Tests favorites and the long-press menu of a surah row. Each test starts a fresh process with
 * notifications granted and opens MainActivity directly. Row taps, follow() and idling drive the
 * screens. Results are read back from DatabaseHelper, the services' lists, toasts, dialogs,
 * started intents and RingtoneManager's defaults.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.rentezo.faresabbad.quranmp3offlinecomplete.Screens.image;
import static com.rentezo.faresabbad.quranmp3offlinecomplete.Screens.allowWriteSettings;
import static com.rentezo.faresabbad.quranmp3offlinecomplete.Screens.row;
import static com.rentezo.faresabbad.quranmp3offlinecomplete.Screens.surahMenu;
import static com.rentezo.faresabbad.quranmp3offlinecomplete.Screens.tap;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ImageView;


import com.rentezo.faresabbad.quranmp3offlinecomplete.activities.ListOfflineActivity;
import com.rentezo.faresabbad.quranmp3offlinecomplete.activities.ListOnlineActivity;
import com.rentezo.faresabbad.quranmp3offlinecomplete.activities.MainActivity;
import com.rentezo.faresabbad.quranmp3offlinecomplete.database.DatabaseHelper;
import com.rentezo.faresabbad.quranmp3offlinecomplete.models.SurahItem;
import com.rentezo.faresabbad.quranmp3offlinecomplete.services.ServiceOffline;
import com.rentezo.faresabbad.quranmp3offlinecomplete.services.ServiceOnline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FavoritesAndSurahMenuTest {
    private MainActivity home;

    @Before
    public void setUp() {
        shadowOf(AppHost.start()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        home = AppHost.open(new Intent(AppHost.app(), MainActivity.class));
    }

    @After
    public void tearDown() {
        AppHost.finish();
    }

    @Test
    public void likeButtonAddsAndRemovesTheCurrentSurah() {
        // Home row 0 opens the offline list. In that list, row 1 is "002.mp3" and row 0 is
        // "001.mp3", as the asserts below rely on.
        tap(home, 0);
        ListOfflineActivity list = AppHost.follow();
        row(list, 1).performClick();
        // A second of looper time lets the service prepare and start the chosen surah, so the like
        // button refers to "002.mp3".
        AppHost.idleFor(1000);
        ImageView like = list.findViewById(R.id.ivLike);
        DatabaseHelper favorites = new DatabaseHelper(list);

        like.performClick();
        AppHost.idle();
        assertEquals(list.getString(R.string.toast_favorite_add), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_like, image(like));
        assertTrue(favorites.isFavorite("002.mp3"));
        // Row icons follow the database: only the liked surah's row changes, and row 0 keeps the
        // unlike icon.
        assertEquals(R.drawable.ic_like, image(row(list, 1).findViewById(R.id.iv_row_favorite)));
        assertEquals(R.drawable.ic_unlike, image(row(list, 0).findViewById(R.id.iv_row_favorite)));

        like.performClick();
        AppHost.idle();
        assertEquals(list.getString(R.string.toast_favorite_remove), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_unlike, image(like));
        assertFalse(favorites.isFavorite("002.mp3"));
        assertEquals(R.drawable.ic_unlike, image(row(list, 1).findViewById(R.id.iv_row_favorite)));
    }

    @Test
    public void favoritesRowWithoutFavoritesOnlyTellsSo() {
        // Home row 3 opens favorites. With an empty database it only shows a toast and starts no
        // activity, so follow() finds nothing.
        tap(home, 3);
        assertEquals(home.getString(R.string.toast_no_favorites), ShadowToast.getTextOfLatestToast());
        assertNull(AppHost.follow());
    }

    @Test
    public void favoritesModeWithoutFavoritesOrASavedSurahListsNothingInEitherPlayer() {
        // Sets favorites mode directly, with no favorites and no saved surah. Both players must
        // then list nothing and leave surahItem null.
        App.getInstance().nameOfButtonClick = Utils.FAVORITE;
        ListOfflineActivity offline = AppHost.open(new Intent(home, ListOfflineActivity.class));
        assertTrue(ServiceOffline.mutablelist.getValue().isEmpty());
        assertEquals(0, Screens.rowCount(offline));
        assertNull(App.getInstance().surahItem);

        AppHost.open(new Intent(home, ListOnlineActivity.class));
        assertTrue(ServiceOnline.mutablelist.getValue().isEmpty());
        assertNull(App.getInstance().surahItem);
    }

    @Test
    public void favoritesRowListsAndPlaysExactlyTheFavorites() {
        // With a single stored favorite, the service's list and the screen must both hold exactly
        // that entry.
        new DatabaseHelper(home).addFavorite("003.mp3", "Surah Al-Imran - Abdul Basit - Arabic", "The Family of Imran", "ASSET");
        tap(home, 3);
        ListOfflineActivity list = AppHost.follow();
        assertEquals(Utils.FAVORITE, App.getInstance().nameOfButtonClick);
        ArrayList<SurahItem> listed = ServiceOffline.mutablelist.getValue();
        assertEquals(1, listed.size());
        assertEquals("003.mp3", listed.get(0).file);
        assertEquals(1, Screens.rowCount(list));

        row(list, 0).performClick();
        AppHost.idleFor(1000);
        assertTrue(App.mediaPlayer.isPlaying());
        assertEquals("The Family of Imran", App.getInstance().surahItem.description);
    }

    /**
     * Opens the offline list and picks itemId from the long-press menu of row 0, which is
     * "001.mp3".
     */
    private ListOfflineActivity longPress(int itemId) {
        tap(home, 0);
        ListOfflineActivity list = AppHost.follow();
        surahMenu(list, 0, itemId);
        return list;
    }

    @Test
    public void ringtoneActionsCopyTheAssetAndSetTheDefaultSounds() {
        // Grants both storage permissions and allows write settings, so every ringtone action can
        // complete.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] items = {R.id.item_set_ring, R.id.item_set_notif, R.id.item_set_alarm};
        for (int i = 0; i < types.length; i++) {
            ListOfflineActivity list = longPress(items[i]);
            // Each action copies the asset to the app's external files folder under its own file
            // name and sets that copy's file URI as the default for the matching type.
            File copy = new File(list.getExternalFilesDir(null), "001.mp3");
            assertTrue(copy.length() > 0);
            assertEquals(Uri.fromFile(copy), RingtoneManager.getActualDefaultRingtoneUri(list, types[i]));
        }
    }

    @Test
    public void ringtoneWithoutStoragePermissionsAsksForThemAndStops() {
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        ListOfflineActivity list = longPress(R.id.item_set_ring);
        // Without the storage permissions, the app requests both with code 555 and stops. Nothing
        // is copied, and no default is set.
        assertEquals(555, shadowOf(list).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(list).getLastRequestedPermission().requestedPermissions);
        assertFalse(new File(list.getExternalFilesDir(null), "001.mp3").exists());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(list, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void ringtoneWithoutWriteSettingsOpensItsGrantScreen() {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // MODE_ERRORED refuses write settings. The app then opens the system's
        // manage-write-settings screen for its own package and sets no alarm sound.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        ListOfflineActivity list = longPress(R.id.item_set_alarm);
        Intent grant = shadowOf(list).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, grant.getAction());
        assertEquals("package:" + list.getPackageName(), grant.getDataString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(list, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareSendsTheCopyAndTrackInfoShowsTheSurah() throws Exception {
        tap(home, 0);
        ListOfflineActivity list = AppHost.follow();
        Screens.shareKeepsTheRingtoneAndSendsReadableAudio(list);

        surahMenu(list, 0, R.id.item_track_info);
        // The track info dialog shows the title of row 0 as its title and the description as its
        // message.
        assertEquals("Surah Al-Fatiha - Abdul Basit - Arabic", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("The Opening", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
