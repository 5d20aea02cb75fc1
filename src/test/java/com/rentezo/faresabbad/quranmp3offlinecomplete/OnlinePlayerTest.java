/*
 * Exercises the streaming list and ServiceOnline the way a user would, with the network switched
 * on and off through the shadow ConnectivityManager. setUp starts the host, grants notification
 * posting and opens the home screen. Each test then opens the list itself through home's second
 * row, so a test can cut the network first. Playback is checked on App's shared mediaPlayer, whose
 * data source, info listener and position the shadow exposes, while ServiceOnline's static
 * selectedPosition tracks the chosen row. Shared scenarios come from Screens, so both players are
 * held to the same behaviour.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.rentezo.faresabbad.quranmp3offlinecomplete.Screens.click;
import static com.rentezo.faresabbad.quranmp3offlinecomplete.Screens.notificationAndSessionDrive;
import static com.rentezo.faresabbad.quranmp3offlinecomplete.Screens.playerNotification;
import static com.rentezo.faresabbad.quranmp3offlinecomplete.Screens.row;
import static com.rentezo.faresabbad.quranmp3offlinecomplete.Screens.rowCount;
import static com.rentezo.faresabbad.quranmp3offlinecomplete.Screens.tap;
import static com.rentezo.faresabbad.quranmp3offlinecomplete.Screens.text;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;


import com.rentezo.faresabbad.quranmp3offlinecomplete.activities.ListOnlineActivity;
import com.rentezo.faresabbad.quranmp3offlinecomplete.activities.MainActivity;
import com.rentezo.faresabbad.quranmp3offlinecomplete.models.SurahItem;
import com.rentezo.faresabbad.quranmp3offlinecomplete.services.ServiceOnline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class OnlinePlayerTest {
    /**
     * Home screen, kept so openList can tap it again later in the same test.
     */
    private MainActivity home;
    private ListOnlineActivity list;

    @Before
    public void setUp() {
        shadowOf(AppHost.start()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        home = AppHost.open(new Intent(AppHost.app(), MainActivity.class));
    }

    @After
    public void tearDown() {
        AppHost.finish();
    }

    /**
     * Taps home's second row, which picks the online list, and stores the activity that tap
     * started in list.
     */
    private ListOnlineActivity openList() {
        tap(home, 1);
        return list = AppHost.follow();
    }

    /**
     * Sets the active network, where null means none, and returns the earlier one so a test can
     * restore it.
     */
    private static NetworkInfo setNetwork(NetworkInfo network) {
        ConnectivityManager manager = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo previous = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(network);
        return previous;
    }

    @Test
    public void rowOneOpensEveryStreamWithANetwork() {
        openList();
        assertEquals(Utils.ONLINE, App.getInstance().nameOfButtonClick);
        assertEquals(3, rowCount(list));
        EditText search = list.findViewById(R.id.etSearch);
        search.setText("fatiha");
        assertEquals(1, rowCount(list));
    }

    @Test
    public void withoutANetworkRowOneAndASurahTapShowTheNoConnectionDialog() {
        // With no network, tapping the online row starts no activity and shows the no-connection
        // dialog instead.
        NetworkInfo network = setNetwork(null);
        tap(home, 1);
        assertNull(AppHost.follow());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.retry_button));
        // Retry dismisses the dialog.
        dialog.findViewById(R.id.retry_button).performClick();
        assertFalse(dialog.isShowing());

        // The network is restored only long enough to open the list, then dropped again, so the
        // surah tap itself meets the dialog and no player is ever created.
        setNetwork(network);
        openList();
        setNetwork(null);
        tap(list, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(App.mediaPlayer);
    }

    @Test
    public void tappingASurahStreamsItAndTheControlsFollow() {
        openList();
        tap(list, 2);
        // Row 2's stream URL becomes the player's data source.
        assertEquals(DataSource.toDataSource(list, Uri.parse("https://server7.mp3quran.net/basit/003.mp3")),
                shadowOf(App.mediaPlayer).getDataSource());
        assertTrue(App.mediaPlayer.isPlaying());
        assertEquals("Surah Al-Imran\nAbdul Basit\nArabic", text(list, R.id.tv_title));
        assertEquals("The Family of Imran", text(list, R.id.tvDis));
        assertEquals(R.drawable.ic_state_playing, shadowOf(((ImageView) list.findViewById(R.id.btn_toggle)).getDrawable()).getCreatedFromResId());
        // Three seconds of clock time let the update loop fill in the time labels and the seek
        // bar.
        AppHost.idleFor(3000);
        assertEquals("01:00", text(list, R.id.tv_time_total));
        SeekBar seekBar = list.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() > 0);
        // A user drag to 40 s seeks the stream.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 40_000, true);
        AppHost.idle();
        assertTrue(App.mediaPlayer.getCurrentPosition() >= 40_000);

        // The reopened screen is attached to the same player, so buffering info from that player
        // toggles the new screen's progress bar: visible on start, gone on end.
        AppHost.leave(list);
        openList();
        View progress = list.findViewById(R.id.progressBar);
        shadowOf(App.mediaPlayer).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(App.mediaPlayer).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void controlsDriveServiceOnline() {
        openList();
        tap(list, 0);
        click(list, R.id.btn_toggle);
        assertFalse(App.mediaPlayer.isPlaying());
        click(list, R.id.btn_toggle);
        assertTrue(App.mediaPlayer.isPlaying());
        // Previous at row 0 and a third next at row 2 both leave the position where it was.
        click(list, R.id.btn_previous);
        assertEquals(0, ServiceOnline.selectedPosition);
        click(list, R.id.btn_next);
        click(list, R.id.btn_next);
        click(list, R.id.btn_next);
        assertEquals(2, ServiceOnline.selectedPosition);
        click(list, R.id.btn_previous);
        assertEquals(1, ServiceOnline.selectedPosition);
        AppHost.idleFor(2000);
        Screens.stopTwiceLeavesThePlayerPausedAtTheStart(list);

        // Stop left the player paused at the start; the first repeat click moves from ALL to ONE,
        // and toggle then resumes playback before the seek to the end.
        StorageUtils storage = new StorageUtils(list);
        click(list, R.id.btn_repeat);
        assertEquals(Consts.REPEAT_ONE, storage.getRepeat());
        click(list, R.id.btn_toggle);
        App.mediaPlayer.seekTo(AppHost.TRACK_MS);
        AppHost.idleFor(1500);
        assertEquals(1, ServiceOnline.selectedPosition);
        assertTrue(App.mediaPlayer.isPlaying());
        Screens.repeatOneReplaysFromTheLastTwoSeconds();
        assertEquals(1, ServiceOnline.selectedPosition);

        // Shuffle is turned on and repeat all is set through the dialog, so reaching the end of
        // row 2 moves to another row.
        click(list, R.id.btn_shuffle);
        assertTrue(storage.getShuffle());
        shadowOf(list).clickMenuItem(R.id.item_repeat);
        ((android.widget.RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.radio_group)).check(R.id.rb_all);
        assertEquals(Consts.REPEAT_ALL, storage.getRepeat());

        tap(list, 2);
        App.mediaPlayer.seekTo(AppHost.TRACK_MS - 1200);
        AppHost.idleFor(2500);
        assertNotEquals(2, ServiceOnline.selectedPosition);
        assertTrue(App.mediaPlayer.isPlaying());
    }

    @Test
    public void listButtonHidesAndShowsTheList() {
        openList();
        Screens.listButtonHidesAndShowsTheList(list);
    }

    @Test
    public void notificationAndMediaSessionDriveServiceOnline() throws Exception {
        openList();
        tap(list, 0);
        assertEquals("Surah Al-Fatiha - Abdul Basit - Arabic", playerNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        notificationAndSessionDrive(ServiceOnline.class, () -> ServiceOnline.selectedPosition);

        // Action 3 pauses playback and removes the notification.
        playerNotification().actions[3].actionIntent.send();
        AppHost.idle();
        assertFalse(App.mediaPlayer.isPlaying());
        assertNull(playerNotification());

        // Unbound and then stopped, as the system may stop it: its update loop ends with it.
        ServiceOnline service = AppHost.service(ServiceOnline.class);
        AppHost.leave(list);
        AppHost.app().stopService(new Intent(AppHost.app(), ServiceOnline.class));
        AppHost.idle();
        assertNull(AppHost.service(ServiceOnline.class));
        assertFalse(ServiceOnline.handler.hasCallbacks(service.update));
    }

    @Test
    public void longPressOpensTheSurahMenuOfTheOfflineTwinOnly() {
        openList();
        // Row 1 is Surah Al-Baqarah; its long press opens a popup menu with five items.
        View row = row(list, 1);
        row.performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(menu);
        assertEquals(5, menu.getMenu().size());
        // The listener is called directly with Track info, which shows an alert titled with the
        // surah's full title.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.item_track_info));
        assertEquals("Surah Al-Baqarah - Abdul Basit - Arabic", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // A surah built here, with a link and title not in the list, opens no new popup, so the
        // latest popup is still the earlier one.
        list.onSurahLongClicked(row, new SurahItem("https://example.org/114.mp3", "Mankind", "Surah An-Nas - Abdul Basit - Arabic", "URI"));
        assertSame(menu, ShadowPopupMenu.getLatestPopupMenu());
    }

    @Test
    public void shareKeepsTheRingtoneAndSendsReadableAudio() throws Exception {
        // Runs the shared ringtone-and-share scenario on the online list.
        Screens.shareKeepsTheRingtoneAndSendsReadableAudio(openList());
    }
}
