/*
 * Drives the offline surah list and its player through the UI, as a user would, and checks the
 * service's playback state, stored settings and notification after each step. Each test starts the
 * app host, grants notification posting and opens the list from the home screen's first row;
 * tearDown ends the host. Three pieces of state are read together: the list screen,
 * ServiceOffline's static selectedPosition and App's shared mediaPlayer. A tap or button click
 * changes the player, and the idle calls let queued work and the simulated clock run before the
 * asserts.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.rentezo.faresabbad.quranmp3offlinecomplete.Screens.click;
import static com.rentezo.faresabbad.quranmp3offlinecomplete.Screens.image;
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
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;


import com.rentezo.faresabbad.quranmp3offlinecomplete.activities.ListOfflineActivity;
import com.rentezo.faresabbad.quranmp3offlinecomplete.activities.MainActivity;
import com.rentezo.faresabbad.quranmp3offlinecomplete.services.ServiceOffline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OfflinePlayerTest {
    /**
     * The list screen opened in setUp; reassigned when a test closes it and opens it again.
     */
    private ListOfflineActivity list;

    @Before
    public void setUp() {
        // Granted up front so the player's notification, which several tests read through
        // playerNotification, can be posted.
        shadowOf(AppHost.start()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        list = openList();
    }

    @After
    public void tearDown() {
        AppHost.finish();
    }

    /**
     * Taps the home screen's first row, which picks the offline list and sets
     * App.nameOfButtonClick to Utils.OFFLINE, then returns the activity that tap started.
     */
    private static ListOfflineActivity openList() {
        MainActivity home = AppHost.open(new Intent(AppHost.app(), MainActivity.class));
        tap(home, 0);
        return AppHost.follow();
    }

    @Test
    public void listShowsEverySurahAndSearchFiltersByTitle() {
        assertEquals(Utils.OFFLINE, App.getInstance().nameOfButtonClick);
        assertEquals(3, rowCount(list));
        EditText search = list.findViewById(R.id.etSearch);
        // Upper-case BAQARAH still narrows the list to the single row titled Surah Al-Baqarah, so
        // the filter ignores case.
        search.setText("BAQARAH");
        assertEquals(1, rowCount(list));
        search.setText("no such surah");
        assertEquals(1, rowCount(list));
        // Clearing the text brings back all three rows.
        search.setText("");
        assertEquals(3, rowCount(list));
    }

    @Test
    public void tappingASurahPlaysItsAssetAndTheControlsFollow() {
        // Row 1 is Surah Al-Baqarah; tap idles a second so playback has begun before the asserts.
        tap(list, 1);
        assertEquals(R.drawable.ic_state_playing, image(row(list, 1).findViewById(R.id.iv_row_state)));
        // Only the playing row carries a state icon; the other rows have no drawable at all.
        assertNull(((ImageView) row(list, 0).findViewById(R.id.iv_row_state)).getDrawable());
        assertEquals("Surah Al-Baqarah\nAbdul Basit\nArabic", text(list, R.id.tv_title));
        assertEquals("The Cow", text(list, R.id.tvDis));
        assertTrue(App.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_state_playing, image(list.findViewById(R.id.btn_toggle)));
        // Five seconds of clock time let the periodic update fill in the seek bar and the time
        // labels.
        AppHost.idleFor(5000);
        SeekBar seekBar = list.findViewById(R.id.seekbar);
        // The bar's maximum is the track length in milliseconds, and TRACK_MS milliseconds is
        // shown as 01:00.
        assertEquals(AppHost.TRACK_MS, seekBar.getMax());
        assertEquals("01:00", text(list, R.id.tv_time_total));
        assertTrue(text(list, R.id.tv_time_elapsed).startsWith("00:0"));
        assertTrue(seekBar.getProgress() > 0);

        // Calling the listener with fromUser true acts like a user drag to 30 s, which must seek
        // the player; the idle lets the seek settle.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30_000, true);
        AppHost.idle();
        assertTrue(App.mediaPlayer.getCurrentPosition() >= 30_000);
    }

    @Test
    public void playPauseNextPreviousAndStop() {
        // The first toggle pauses and shows the paused icon; the second resumes the same surah.
        tap(list, 0);
        click(list, R.id.btn_toggle);
        assertFalse(App.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_state_paused, image(list.findViewById(R.id.btn_toggle)));
        click(list, R.id.btn_toggle);
        assertTrue(App.mediaPlayer.isPlaying());

        // Previous on the first surah leaves the position at 0 rather than wrapping round.
        click(list, R.id.btn_previous);
        AppHost.idle();
        assertEquals(0, ServiceOffline.selectedPosition);
        click(list, R.id.btn_next);
        click(list, R.id.btn_next);
        assertEquals(2, ServiceOffline.selectedPosition);
        assertEquals("The Family of Imran", text(list, R.id.tvDis));
        assertTrue(App.mediaPlayer.isPlaying());
        // Next on the last of the three rows keeps position 2.
        click(list, R.id.btn_next);
        assertEquals(2, ServiceOffline.selectedPosition);
        click(list, R.id.btn_previous);
        assertEquals(1, ServiceOffline.selectedPosition);

        // Three seconds of playback first, so the stop is seen to move the position back to 0.
        AppHost.idleFor(3000);
        Screens.stopTwiceLeavesThePlayerPausedAtTheStart(list);
    }

    @Test
    public void shuffleAndRepeatAreStoredAndShown() {
        // StorageUtils reads the same stored settings the player writes, so its getters reflect
        // each click at once.
        StorageUtils storage = new StorageUtils(list);
        tap(list, 2);
        click(list, R.id.btn_shuffle);
        assertTrue(storage.getShuffle());
        assertEquals(R.drawable.ic_shuffle_enabled, image(list.findViewById(R.id.btn_shuffle)));
        click(list, R.id.btn_next);
        // With shuffle on, next from row 2 picks another row and keeps playing.
        assertNotEquals(2, ServiceOffline.selectedPosition);
        assertTrue(App.mediaPlayer.isPlaying());
        // The shuffle menu item opens a dialog whose radio buttons mirror the stored flag;
        // checking Off stores false straight away, with no confirm step.
        shadowOf(list).clickMenuItem(R.id.item_shuffle);
        Dialog shuffle = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) shuffle.findViewById(R.id.rb_on)).isChecked());
        ((RadioButton) shuffle.findViewById(R.id.rb_off)).setChecked(true);
        assertFalse(storage.getShuffle());

        // Repeat starts as REPEAT_ALL, and each click cycles ALL to ONE to NONE and back to ALL,
        // changing the icon each time.
        assertEquals(R.drawable.ic_repeat_all, image(list.findViewById(R.id.btn_repeat)));
        click(list, R.id.btn_repeat);
        assertEquals(Consts.REPEAT_ONE, storage.getRepeat());
        assertEquals(R.drawable.ic_repeat_one, image(list.findViewById(R.id.btn_repeat)));
        click(list, R.id.btn_repeat);
        assertEquals(Consts.REPEAT_NONE, storage.getRepeat());
        click(list, R.id.btn_repeat);
        assertEquals(Consts.REPEAT_ALL, storage.getRepeat());

        // The repeat dialog preselects the stored mode; checking None stores it and updates the
        // player's repeat button icon.
        shadowOf(list).clickMenuItem(R.id.item_repeat);
        RadioGroup group = ShadowDialog.getLatestDialog().findViewById(R.id.radio_group);
        assertEquals(R.id.rb_all, group.getCheckedRadioButtonId());
        group.check(R.id.rb_none);
        assertEquals(Consts.REPEAT_NONE, storage.getRepeat());
        assertEquals(R.drawable.ic_repeat_none, image(list.findViewById(R.id.btn_repeat)));
    }

    /**
     * Seeks 1.2 s before the end and runs the clock 2.5 s, so the end is crossed with 1.3 s left
     * for the end-of-track handling.
     */
    private void playToTheEnd() {
        App.mediaPlayer.seekTo(AppHost.TRACK_MS - 1200);
        AppHost.idleFor(2500);
    }

    @Test
    public void atTheEndOfATrackTheRepeatModeApplies() {
        StorageUtils storage = new StorageUtils(list);
        tap(list, 0);
        // Under REPEAT_ALL the end of row 0 moves on to row 1.
        storage.setRepeat(Consts.REPEAT_ALL);
        playToTheEnd();
        assertEquals(1, ServiceOffline.selectedPosition);

        AppHost.idleFor(1000);
        storage.setRepeat(Consts.REPEAT_ONE);
        // Seeking exactly to the end under REPEAT_ONE replays row 1 from near its start instead of
        // advancing.
        App.mediaPlayer.seekTo(AppHost.TRACK_MS);
        AppHost.idleFor(1500);
        assertEquals(1, ServiceOffline.selectedPosition);
        assertTrue(App.mediaPlayer.isPlaying());
        assertTrue(App.mediaPlayer.getCurrentPosition() < 5000);
        Screens.repeatOneReplaysFromTheLastTwoSeconds();
        assertEquals(1, ServiceOffline.selectedPosition);
        // Paused 100 ms before the end, the surah is not restarted by repeat one; the second
        // toggle resumes it for the REPEAT_NONE case.
        click(list, R.id.btn_toggle);
        App.mediaPlayer.seekTo(AppHost.TRACK_MS - 100);
        AppHost.idleFor(1500);
        assertFalse(App.mediaPlayer.isPlaying());
        click(list, R.id.btn_toggle);

        // Under REPEAT_NONE playback stops at the end: row 1 stays selected and the position
        // remains within the last second.
        storage.setRepeat(Consts.REPEAT_NONE);
        playToTheEnd();
        assertEquals(1, ServiceOffline.selectedPosition);
        assertTrue(App.mediaPlayer.getCurrentPosition() > AppHost.TRACK_MS - 1000);
    }

    @Test
    public void eachPlayerButtonShowsItsWordUnderIt() {
        tap(list, 0);
        // Buttons and words pair by index; each button's label is the second child of the button's
        // parent.
        int[] buttons = {R.id.btn_shuffle, R.id.btn_previous, R.id.btn_toggle, R.id.btn_next, R.id.btn_repeat, R.id.btn_list, R.id.ivLike};
        String[] words = {"Shuffle", "Previous", "Play", "Next", "Repeat", "List", "Favorite"};
        for (int i = 0; i < buttons.length; i++) {
            TextView word = (TextView) ((ViewGroup) list.findViewById(buttons[i]).getParent()).getChildAt(1);
            assertEquals(words[i], word.getText().toString());
            assertTrue(word.isShown());
        }
    }

    @Test
    public void listButtonHidesAndShowsTheList() {
        Screens.listButtonHidesAndShowsTheList(list);
    }

    @Test
    public void notificationAndMediaSessionDriveTheService() throws Exception {
        tap(list, 0);
        // The notification text joins the title parts with dashes, and it carries four actions,
        // indexed as notificationAndSessionDrive and the dismiss test use them.
        Notification notification = playerNotification();
        assertEquals("Surah Al-Fatiha - Abdul Basit - Arabic", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(4, notification.actions.length);
        notificationAndSessionDrive(ServiceOffline.class, () -> ServiceOffline.selectedPosition);

        // Captured before the exit broadcast so its update runnable can still be checked once the
        // service is gone.
        ServiceOffline service = AppHost.service(ServiceOffline.class);
        // The exit action sent to NotificationReceiverOffline stops the service and removes its
        // update loop from the shared static handler.
        AppHost.app().sendBroadcast(new Intent(AppHost.app(), com.rentezo.faresabbad.quranmp3offlinecomplete.services.NotificationReceiverOffline.class).setAction("exit"));
        AppHost.idle();
        assertNull(AppHost.service(ServiceOffline.class));
        assertFalse(ServiceOffline.handler.hasCallbacks(service.update));
    }

    @Test
    public void theLastSurahPlayedIsSelectedWhenTheListOpensAnew() {
        tap(list, 2);
        // The played surah is saved through SharedPreferencesHelper as soon as it is tapped.
        assertEquals("Surah Al-Imran - Abdul Basit - Arabic", new SharedPreferencesHelper(list).getModel().title);
        list.onBackPressed();
        AppHost.leave(list);
        // Clearing the in-memory surah makes the reopened list restore the selection from
        // preferences alone.
        App.getInstance().surahItem = null;

        list = openList();
        assertEquals(2, ServiceOffline.selectedPosition);
        assertEquals("The Family of Imran", text(list, R.id.tvDis));
    }

    @Test
    public void dismissingTheNotificationOrRemovingTheTaskRemovesIt() throws Exception {
        tap(list, 0);
        // Action 3 dismisses the player's notification.
        playerNotification().actions[3].actionIntent.send();
        AppHost.idle();
        assertNull(playerNotification());

        tap(list, 1);
        assertNotNull(playerNotification());
        // Removing the task pauses playback and cancels the notification as well.
        AppHost.service(ServiceOffline.class).onTaskRemoved(new Intent());
        AppHost.idle();
        assertFalse(App.mediaPlayer.isPlaying());
        assertNull(playerNotification());
    }
}
