/*
 * Runs a foreground media service that plays items from a playlist through one MediaPlayer stored
 * statically in App. On create, and again on each start with no action, a background thread builds
 * the list from the favorites database or a JSON asset. It picks the current item and publishes
 * the list, the selection, the play state and the track times through static LiveData fields.
 * Bound clients call play, toggle, nextSurah, previousSurah and seekTo through MyBinder. playNow
 * rebuilds the player, and its prepared callback refreshes the media session, the notification (id
 * 11) and the once-a-second update loop. Playback controls need mutablelist to be posted first,
 * because they index its value directly.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete.services;

import static android.Manifest.permission.POST_NOTIFICATIONS;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.media.session.MediaButtonReceiver;

import com.rentezo.faresabbad.quranmp3offlinecomplete.App;
import com.rentezo.faresabbad.quranmp3offlinecomplete.Consts;
import com.rentezo.faresabbad.quranmp3offlinecomplete.R;
import com.rentezo.faresabbad.quranmp3offlinecomplete.SharedPreferencesHelper;
import com.rentezo.faresabbad.quranmp3offlinecomplete.StorageUtils;
import com.rentezo.faresabbad.quranmp3offlinecomplete.Utils;
import com.rentezo.faresabbad.quranmp3offlinecomplete.activities.SplashActivity;
import com.rentezo.faresabbad.quranmp3offlinecomplete.ads.IntertestialAdManager;
import com.rentezo.faresabbad.quranmp3offlinecomplete.database.DatabaseHelper;
import com.rentezo.faresabbad.quranmp3offlinecomplete.models.SurahItem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started and bound service whose state is mostly static, so it outlives one instance and other
 * classes reach it by name; App.STATE is kept at 1 while playing, -1 when paused and 0 after
 * onDestroy.
 */
public class ServiceOnline extends Service {

    /**
     * Drawable id chosen by showPlayingNotif for the middle notification action, pause while the
     * player runs and play otherwise.
     */
    int playPauseBtn;
    /**
     * Each LiveData is created only when null, in onCreate or onStartCommand, so observers keep
     * the same instance across service restarts in one process.
     */
    public static MutableLiveData<SurahItem> selectedSurahMut;
    /**
     * Milliseconds as reported by MediaPlayer, posted by the update runnable every second;
     * timeTotal is 0 when the duration is unknown or above the threshold used there.
     */
    public static MutableLiveData<Integer> timeTotal, timeElapsed;
    /**
     * Posted true when playback starts or resumes and false when it pauses; observers on any
     * thread get it through postValue.
     */
    public static MutableLiveData<Boolean> playWhenReady;
    public static MutableLiveData<ArrayList<SurahItem>> mutablelist;
    /**
     * Main-looper handler that runs the update runnable; onBind and each prepared player schedule
     * it, and onDestroy removes it.
     */
    public static Handler handler;
    public static final String TAG = "ServiceOnline";
    /**
     * Index into mutablelist's value for the current item; -1 means none, which toggle treats as
     * "start at index 0".
     */
    public static int selectedPosition = -1;
    MyBinder myBinder = new MyBinder();
    public static BroadcastReceiver broadcastReceiver;
    public static IntentFilter intentFilter;
    public static NotificationCompat.Builder notificationCompat;
    /**
     * Created lazily by the first showPlayingNotif call; until then updatePlaybackState does
     * nothing.
     */
    MediaSessionCompat mediaSession;
    Handler removeTimer;
    public static NotificationManager mNotificationManager;
    public static SharedPreferencesHelper preferencesHelper;
    public static StorageUtils storageUtils;
    /**
     * Cleared whenever playback starts or resumes from a pause; this class never sets it to true.
     */
    public static boolean stopForAd = false;

    /**
     * Extra key and values attached to the play/pause and stop intents built during setup;
     * onStartCommand branches on the intent action, not on these extras.
     */
    public static final String COMMAND_KEY = "command";
    public static final int COMMAND_CLOSE = 555;
    public static final int COMMAND_TOGGLE = 666;

    /**
     * Tracks binding only: set by onBind and cleared by onUnbind, independent of whether the
     * service was started.
     */
    public static boolean bound = false;
    public static PendingIntent pPlayPause;


    @Override
    public void onCreate() {
        super.onCreate();
        // One catch-all wraps the whole setup, so an exception at any step silently skips the
        // rest, including receiver registration and startForeground.
        try {
            preferencesHelper = new SharedPreferencesHelper(this);
            ServiceOnline.storageUtils = new StorageUtils(this);
            // The builder is static and reused, so title, actions and style set by
            // showPlayingNotif on an earlier instance carry over.
            if (notificationCompat == null)
                notificationCompat = new NotificationCompat.Builder(this, App.CHANNEL_ID).
                        setSmallIcon(R.drawable.ic_notif_icon).setContentTitle(getString(R.string.app_name));
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // setValue is allowed here because onCreate runs on the main thread; the worker thread
            // below must use postValue or a main-looper Handler instead.
            if (ServiceOnline.timeTotal == null)
                (ServiceOnline.timeTotal = new MutableLiveData<>()).setValue(0);
            if (ServiceOnline.timeElapsed == null)
                (ServiceOnline.timeElapsed = new MutableLiveData<>()).setValue(0);
            if (handler == null)
                handler = new Handler(getMainLooper());

            if (playWhenReady == null)
                playWhenReady = new MutableLiveData<>();
            if (selectedSurahMut == null)
                selectedSurahMut = new MutableLiveData<>();
            if (mutablelist == null)
                mutablelist = new MutableLiveData<>();

            // The playlist is read off the main thread because it touches the database or parses
            // an asset; every result goes back through postValue or a Handler post.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<SurahItem> list = new ArrayList<>();
                    try {
                        // In this path a non-favorites choice always reads the online playlist,
                        // while onStartCommand also chooses between the offline and online assets.
                        if (App.getInstance().nameOfButtonClick.equals(Utils.FAVORITE)) {
                            list = (new DatabaseHelper(ServiceOnline.this)).getFavoriteItems();
                        } else {
                            final String jsonString = loadJSONFromAsset("online/playlist.json");
                            JSONObject json = new JSONObject(jsonString);

                            // The asset must be an object with an "items" array; a missing key or
                            // malformed element throws JSONException, which is caught below, and
                            // then no list is posted at all.
                            JSONArray jsonPlaylist = json.getJSONArray("items");

                            for (int itemNumber = 0; itemNumber < jsonPlaylist.length(); ++itemNumber) {
                                list.add(SurahItem.fromJson(jsonPlaylist.getJSONObject(itemNumber)));
                            }
                        }
                        // When no item is current, the saved item is used, else the first one; an
                        // empty list leaves it unset and is posted as it is.
                        if (App.getInstance().surahItem == null) {
                            if (preferencesHelper.getModel() != null) {
                                App.getInstance().surahItem = preferencesHelper.getModel();
                            } else if (!list.isEmpty()) App.getInstance().surahItem = list.get(0);
                        }
                        // item stays null below API 24; the later isPresent call sits behind the
                        // same version check, so it only runs when the stream search ran.
                        Optional<SurahItem> item = null;
                        try {
                            // Membership is tested with SurahItem.equals, while the index is found
                            // afterwards by getPosition's field-by-field comparison.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                item = list.stream().filter(item1 -> {
                                    return item1.equals(App.getInstance().surahItem);
                                }).findFirst();
                        } catch (Exception ignored) {

                        }


                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            if (item.isPresent()) {
                                try {
                                    // A player still running from earlier makes observers show
                                    // playing; an exception from isPlaying, which MediaPlayer
                                    // throws in an error state, also posts true.
                                    if (App.mediaPlayer != null && App.mediaPlayer.isPlaying()) {
                                        playWhenReady.postValue(true);
                                    }
                                } catch (Exception e) {
                                    playWhenReady.postValue(true);
                                }
                                selectedPosition = getPosition(list, App.getInstance().surahItem);
                                // Posted to the main looper so that setValue reaches observers on
                                // the main thread, after selectedPosition has already been set.
                                new Handler(getMainLooper()).post(() -> {
                                    selectedSurahMut.setValue(App.getInstance().surahItem);
                                });
                            } else {
                                // Released on the main thread, which also uses the player.
                                new Handler(getMainLooper()).post(() -> {
                                    try {
                                        if (App.mediaPlayer != null) {
                                            App.mediaPlayer.reset();
                                            App.mediaPlayer.release();
                                            App.mediaPlayer = null;
                                        }
                                    } catch (Exception ignored) {

                                    }
                                });
                            }
                        // Posted even when empty; toggle and the skip methods then fail on index
                        // 0, so callers must not expect a usable list just because one was posted.
                        mutablelist.postValue(list);
                    } catch (JSONException ignored) {

                    }
                }
            }).start();

            // Registered for Consts.ACTION broadcasts; a stop from outside pauses and releases the
            // shared player before stopSelf, so App.mediaPlayer is null when onDestroy runs.
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only STOP_OFFLINE stops the service; the STOP_ONLINE that stopOnlineService()
                    // sends is ignored by this receiver.
                    if (intent.getIntExtra(Consts.KEY_STOP, 0) != 0) {
                        if (intent.getIntExtra(Consts.KEY_STOP, 0) == Consts.STOP_OFFLINE) {
                            try {
                                if (App.mediaPlayer != null) {
                                    App.mediaPlayer.pause();
                                    App.mediaPlayer.reset();
                                    App.mediaPlayer.release();
                                    App.mediaPlayer = null;
                                }
                            } catch (Exception e) {

                            }

                            try {
                                stopSelf();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }

            };

            // The receiver only sees broadcasts whose action is Consts.ACTION; the stop kind is
            // carried in the KEY_STOP extra.
            intentFilter = new IntentFilter();
            intentFilter.addAction(Consts.ACTION);


            // From API 33, registering for non-system broadcasts needs an export flag;
            // RECEIVER_EXPORTED also lets broadcasts from other apps on this action reach the
            // receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ServiceOnline.this.registerReceiver(broadcastReceiver, intentFilter, RECEIVER_EXPORTED);
            } else {
                ServiceOnline.this.registerReceiver(broadcastReceiver, intentFilter);
            }

            //create notification
            Intent stopIntent = new Intent(this, getClass());
            stopIntent.putExtra(COMMAND_KEY, COMMAND_CLOSE);

            // Request code 2 with FLAG_UPDATE_CURRENT makes each setup reuse the same pending
            // intent and replace its extras instead of creating a new one.
            Intent playPauseIntent = new Intent(this, getClass());
            playPauseIntent.putExtra(COMMAND_KEY, COMMAND_TOGGLE);

            // From API 31 a pending intent must state its mutability, hence FLAG_IMMUTABLE on that
            // branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pPlayPause = PendingIntent.getActivity(this, 2, playPauseIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            } else {
                pPlayPause = PendingIntent.getActivity(this, 2, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }




            // On API 33 and up the service goes to the foreground only when notifications may be
            // posted; id 11 is the same id showPlayingNotif posts under, so later posts replace
            // this placeholder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (checkCallingOrSelfPermission(POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                    startForeground(11, notificationCompat.build());
                }
            } else startForeground(11, notificationCompat.build());

        } catch (Exception ignored) {

        }
    }

    /**
     * Returns the first index whose file, description and title are equal and whose type matches
     * null-safely, or -1 when none does; the list items' file, description and title must be
     * non-null because equals is called on them. With list [A, B, C] and a copy of B, it returns
     * 1.
     */
    private int getPosition(ArrayList<SurahItem> list, SurahItem surahItem) {
        int index = -1;
        for (int i = 0; i < list.size(); i++) {
            SurahItem item = list.get(i);
            if (item.file.equals(surahItem.file)
                    && item.description.equals(surahItem.description)
                    && item.title.equals(surahItem.title)
                    && Objects.equals(item.type, surahItem.type)) {
                index = i;
                break;
            }
        }


        return index;
    }


    /**
     * The "close" action comes from the notification's cancel button, Dismiss action or swipe: it
     * pauses playback and removes the notification but leaves the service running. An intent with
     * no action repeats the onCreate setup, this time choosing between the offline and online
     * playlists.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: ");
        if (intent.getAction() != null) {
            if (intent.getAction().equals("close")) {

                stopPlay();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    stopForeground(Service.STOP_FOREGROUND_REMOVE);
                } else stopForeground(true);
            }
        } else {
            try {
                preferencesHelper = new SharedPreferencesHelper(this);
                ServiceOnline.storageUtils = new StorageUtils(this);
                if (notificationCompat == null)
                    notificationCompat = new NotificationCompat.Builder(this, App.CHANNEL_ID).
                            setSmallIcon(R.drawable.ic_notif_icon).setContentTitle(getString(R.string.app_name));
                // The channel must exist before a notification on it is posted on API 26 and up,
                // which startForeground at the end of this block does.
                App.createNotifactionChannel(this);
                mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (ServiceOnline.timeTotal == null)
                    (ServiceOnline.timeTotal = new MutableLiveData<>()).setValue(0);
                if (ServiceOnline.timeElapsed == null)
                    (ServiceOnline.timeElapsed = new MutableLiveData<>()).setValue(0);
                if (handler == null)
                    handler = new Handler(getMainLooper());
                if (playWhenReady == null)
                    playWhenReady = new MutableLiveData<>();
                if (selectedSurahMut == null)
                    selectedSurahMut = new MutableLiveData<>();
                if (mutablelist == null)
                    mutablelist = new MutableLiveData<>();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<SurahItem> list = new ArrayList<>();
                        try {
                            if (App.getInstance().nameOfButtonClick.equals(Utils.FAVORITE)) {
                                list = (new DatabaseHelper(ServiceOnline.this)).getFavoriteItems();
                            } else {
                                String jsonString;

                                // Offline items are expected to name files under the offline asset
                                // folder, which playNow opens for any item whose type is not
                                // "URI".
                                if (App.getInstance().nameOfButtonClick.equals(Utils.OFFLINE)) {
                                    jsonString = loadJSONFromAsset("offline/playlist.json");
                                } else {
                                    jsonString = loadJSONFromAsset("online/playlist.json");
                                }
                                JSONObject json = new JSONObject(jsonString);

                                JSONArray jsonPlaylist = json.getJSONArray("items");

                                for (int itemNumber = 0; itemNumber < jsonPlaylist.length(); ++itemNumber) {
                                    list.add(SurahItem.fromJson(jsonPlaylist.getJSONObject(itemNumber)));
                                }
                            }
                            if (App.getInstance().surahItem == null) {
                                if (preferencesHelper.getModel() != null) {
                                    App.getInstance().surahItem = preferencesHelper.getModel();
                                } else if (!list.isEmpty()) App.getInstance().surahItem = list.get(0);
                            }
                            Optional<SurahItem> item = null;
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                    item = list.stream().filter(item1 -> {
                                        return item1.equals(App.getInstance().surahItem);
                                    }).findFirst();
                            } catch (Exception ignored) {

                            }


                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                if (item.isPresent()) {
                                    try {
                                        if (App.mediaPlayer != null && App.mediaPlayer.isPlaying()) {
                                            playWhenReady.postValue(true);
                                        }
                                    } catch (Exception e) {
                                        playWhenReady.postValue(true);
                                    }
                                    selectedPosition = getPosition(list, App.getInstance().surahItem);
                                    new Handler(getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            selectedSurahMut.setValue(App.getInstance().surahItem);
                                        }
                                    });
                                } else {
                                    // Released on the main thread, which also uses the player.
                                    new Handler(getMainLooper()).post(() -> {
                                        try {
                                            if (App.mediaPlayer != null) {
                                                App.mediaPlayer.reset();
                                                App.mediaPlayer.release();
                                                App.mediaPlayer = null;
                                            }
                                        } catch (Exception ignored) {

                                        }
                                    });
                                }
                            mutablelist.postValue(list);
                        } catch (JSONException ignored) {

                        }
                    }
                }).start();

                // The receiver registered by onCreate or an earlier start is replaced, not left
                // registered.
                if (broadcastReceiver != null) unregisterReceiver(broadcastReceiver);
                broadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getIntExtra(Consts.KEY_STOP, 0) != 0) {
                            if (intent.getIntExtra(Consts.KEY_STOP, 0) == Consts.STOP_OFFLINE) {
                                try {
                                    if (App.mediaPlayer != null) {
                                        App.mediaPlayer.pause();
                                        App.mediaPlayer.reset();
                                        App.mediaPlayer.release();
                                        App.mediaPlayer = null;
                                    }
                                } catch (Exception e) {

                                }

                                try {
                                    stopSelf();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }

                };

                intentFilter = new IntentFilter();
                intentFilter.addAction(Consts.ACTION);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ServiceOnline.this.registerReceiver(broadcastReceiver, intentFilter, RECEIVER_EXPORTED);
                } else {
                    ServiceOnline.this.registerReceiver(broadcastReceiver, intentFilter);
                }

                //create notification
                Intent stopIntent = new Intent(this, getClass());
                stopIntent.putExtra(COMMAND_KEY, COMMAND_CLOSE);

                Intent playPauseIntent = new Intent(this, getClass());
                playPauseIntent.putExtra(COMMAND_KEY, COMMAND_TOGGLE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pPlayPause = PendingIntent.getActivity(this, 2, playPauseIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                } else {
                    pPlayPause = PendingIntent.getActivity(this, 2, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }




                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (checkCallingOrSelfPermission(POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        startForeground(11, notificationCompat.build());
                    }
                } else startForeground(11, notificationCompat.build());

            } catch (Exception ignored) {

            }
        }
        // START_NOT_STICKY: if the system kills the service it is not recreated until something
        // starts it again.
        return START_NOT_STICKY;
    }


    /**
     * Broadcasts STOP_ONLINE first and reports paused to the session even when no player exists;
     * the pause, the false play state, STATE -1 and the notification refresh happen only when
     * there is a player.
     */
    public void stopPlay() {
        stopOnlineService();
        updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
        if (App.mediaPlayer != null) {
            App.mediaPlayer.pause();
            playWhenReady.postValue(false);
            App.STATE = -1;
            showPlayingNotif();
        }

    }

    /**
     * Returns with no change while an interstitial ad is shown. With position -1 it starts item 0;
     * with a selection but no player it rebuilds the player for that item; otherwise it flips
     * between pause and start on the existing player. The first two cases need mutablelist's value
     * to be non-null and long enough for the index.
     */
    public void toggle() {
        if (IntertestialAdManager.adShown) return;
        if (selectedPosition == -1) {
            selectedPosition = 0;
            play(Objects.requireNonNull(mutablelist.getValue()).get(selectedPosition));
        } else if (App.mediaPlayer == null) {
            play(Objects.requireNonNull(mutablelist.getValue()).get(selectedPosition));
        } else {
            if (App.mediaPlayer.isPlaying()) {
                App.mediaPlayer.pause();
                playWhenReady.postValue(false);
                updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
                showPlayingNotif();
                App.STATE = -1;
            } else {
                App.mediaPlayer.start();
                App.STATE = 1;
                stopForAd = false;
                playWhenReady.postValue(true);
                updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
                showPlayingNotif();
            }

        }
    }

    public void nextSurah() {
        // Stops at the last item: with 5 items and position 4, nothing happens. With shuffle on,
        // another item of the list is picked at random instead.
        int next = Utils.nextPosition(selectedPosition, mutablelist.getValue().size(), storageUtils.getShuffle());
        if (next < mutablelist.getValue().size()) selectedPosition = next;
        else return;
        Log.d(TAG, "next: SELECTED POS=" + selectedPosition);
        // play searches the list again by fields, so if duplicates exist selectedPosition can end
        // up on the first match rather than on next.
        play(mutablelist.getValue().get(selectedPosition));
    }

    /**
     * Stops at the first item: with position 0 nothing happens, with position 3 it plays index 2;
     * shuffle is not consulted here.
     */
    public void previousSurah() {
        if (selectedPosition - 1 > -1) selectedPosition--;
        else return;
        play(mutablelist.getValue().get(selectedPosition));
    }

    /**
     * Reports false when no player exists instead of failing, so onTaskRemoved can call it at any
     * time.
     */
    public boolean isPlaying() {
        if (App.mediaPlayer == null) return false;
        return App.mediaPlayer.isPlaying();
    }

    /**
     * Matches on file, title and description only, not on type as getPosition also does; the first
     * match wins, and an item not in the list, a null list or a shown ad leaves playback
     * unchanged.
     */
    public void play(SurahItem item) {
        if (IntertestialAdManager.adShown) return;
        if (mutablelist.getValue() == null) return;
        for (int i = 0; i < mutablelist.getValue().size(); i++) {
            SurahItem itm = mutablelist.getValue().get(i);
            if (itm.file.equals(item.file) &&
                    itm.title.equals(item.title)
                    && itm.description.equals(item.description)
            ) {
                selectedPosition = i;
                Log.d(TAG, "play: SELECTED POS=" + selectedPosition);
                playNow(selectedPosition);
                break;
            }
        }
    }

    /**
     * Order matters: the selection is published, saved to preferences and stored in App before the
     * player is built, so a later failure still leaves the new item selected while the old player
     * is already released.
     */
    private void playNow(int position) {

        if (IntertestialAdManager.adShown) return;
        // Must run on the main thread because it uses setValue.
        selectedSurahMut.setValue(Objects.requireNonNull(mutablelist.getValue()).get(position));
        SurahItem item = mutablelist.getValue().get(position);
        preferencesHelper.saveModel(item);
        App.getInstance().surahItem = item;
        try {

            if (App.mediaPlayer != null) {
                App.mediaPlayer.reset();
                App.mediaPlayer.release();
                App.mediaPlayer = null;
            }
            App.mediaPlayer = new MediaPlayer();

            // Items of type "URI" are opened through the URI in file; any other type, including a
            // missing-type case that would fail on equals, is read from the offline asset folder.
            if (item.type.equals("URI"))
                App.mediaPlayer.setDataSource(ServiceOnline.this, Uri.parse(item.file));
            else {
                // openFd only works for assets stored uncompressed in the package; otherwise it
                // throws and the catch below logs it, leaving no prepared player.
                AssetFileDescriptor afd = getAssets().openFd("offline/" + item.file);
                App.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer keeps its own reference once setDataSource returns, so closing the
                // descriptor here does not stop playback.
                afd.close();
            }
            App.mediaPlayer.prepareAsync();

            // Every new track announces STOP_ONLINE on the shared action; this service's own
            // receiver ignores that value.
            stopOnlineService();

            // On prepare the player starts, then the notification and session are refreshed and
            // the duration is published as metadata; the update loop is scheduled again here on
            // every prepare.
            App.mediaPlayer.setOnPreparedListener(mediaPlayer -> {
                mediaPlayer.start();
                showPlayingNotif();
                App.STATE = 1;
                playWhenReady.postValue(mediaPlayer.isPlaying());
                mediaSession.setMetadata(
                        new MediaMetadataCompat.Builder()
                                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, App.mediaPlayer.getDuration())
                                .build()
                );
                updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
                handler.postDelayed(update, 1000);
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts STOP_ONLINE on this app's action; this service's own receiver only acts on
     * STOP_OFFLINE.
     */
    private void stopOnlineService() {
        Intent intent = new Intent();
        intent.setAction(Consts.ACTION);
        intent.putExtra(Consts.KEY_STOP, Consts.STOP_ONLINE);
        sendBroadcast(intent);
    }

    /**
     * Does nothing until both the session and a player exist; the reported position is the
     * player's current position at normal speed 1.0.
     */
    private void updatePlaybackState(int state) {
        if (mediaSession != null && App.mediaPlayer != null) {
            PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PAUSE |
                            PlaybackStateCompat.ACTION_PLAY |
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                            PlaybackStateCompat.ACTION_SEEK_TO)
                    .setState(state, App.mediaPlayer.getCurrentPosition(), 1.0f)
                    .build();
            mediaSession.setPlaybackState(playbackState);
        }
    }

    /**
     * Returns early when nothing is selected; App.mediaPlayer is read without a null check further
     * down, so it must exist whenever this runs, as it does in each caller shown.
     */
    private void showPlayingNotif() {
        if (selectedSurahMut.getValue() == null) return;
        String songName = selectedSurahMut.getValue().title;
        Intent notificationIntent = new Intent(this, SplashActivity.class);

        PendingIntent intent;
        // Request code 13 keeps this content intent separate from the pending intent built under
        // request code 2 during setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intent = PendingIntent.getActivity(this, 13, notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            intent = PendingIntent.getActivity(this, 13, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }


        notificationCompat.setContentTitle(getString(R.string.app_name))
                .setContentText(songName)
                .setContentIntent(intent)
                .setSmallIcon(R.drawable.ic_notif_icon);

        notificationCompat.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notif_bg));

        // The session and its callbacks are created once per service instance; later calls only
        // refresh its activity, metadata and the notification around it.
        if (mediaSession == null) {
            mediaSession = new MediaSessionCompat(ServiceOnline.this, this.getPackageName());
            removeTimer = new Handler(Looper.getMainLooper());
            // onPause and onPlay both flip the current state rather than forcing one, so either
            // session command toggles; resuming is blocked while an ad is shown, pausing is not.
            mediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public void onPause() {
                    super.onPause();
                    if (App.mediaPlayer != null) {
                        if (App.mediaPlayer.isPlaying()) {
                            App.mediaPlayer.pause();
                            App.STATE = -1;
                            playWhenReady.postValue(false);
                            updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
                        } else {
                            if (IntertestialAdManager.adShown) return;
                            App.mediaPlayer.start();
                            App.STATE = 1;
                            stopForAd = false;
                            playWhenReady.postValue(true);
                            updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
                        }
                    }
                }

                @Override
                public void onSkipToNext() {
                    super.onSkipToNext();
                    nextSurah();
                }

                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();
                    previousSurah();
                }

                @Override
                public void onSeekTo(long pos) {
                    // The session is told playing after any seek, even when the player is paused;
                    // the seekTo call just before has already reported the state from App.STATE.
                    seekTo((int) pos);
                    updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
                }

                @Override
                public void onPlay() {
                    super.onPlay();
                    try {
                        // With no player this throws, and the empty catch turns the command into a
                        // no-op.
                        if (App.mediaPlayer.isPlaying()) {
                            App.mediaPlayer.pause();
                            App.STATE = -1;
                            playWhenReady.postValue(false);
                            updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
                        } else {
                            if (IntertestialAdManager.adShown) return;
                            App.mediaPlayer.start();
                            App.STATE = 1;
                            stopForAd = false;
                            playWhenReady.postValue(true);
                            updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
                        }
                    } catch (Exception e) {

                    }

                }
            });

            // Only the last setState call on the builder counts, so the session starts out as
            // playing at the player's current position.
            mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PAUSE |
                            PlaybackStateCompat.ACTION_PLAY |
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                            PlaybackStateCompat.ACTION_SEEK_TO)
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f)
                    .setState(PlaybackStateCompat.STATE_PLAYING, App.mediaPlayer.getCurrentPosition(), 1.0f)
                    .build());
        }


        // All three use request code 0 but differ in action, so they resolve to separate pending
        // intents rather than overwriting one another.
        PendingIntent togglePi = PendingIntent.getBroadcast(this, 0, new Intent(this, NotificationReceiverOnline.class)
                .setAction(Consts.PLAY), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent nextPi = PendingIntent.getBroadcast(this, 0, new Intent(this, NotificationReceiverOnline.class)
                .setAction(Consts.NEXT), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent prevPi = PendingIntent.getBroadcast(this, 0, new Intent(this, NotificationReceiverOnline.class)
                .setAction(Consts.PREVIOUS), PendingIntent.FLAG_IMMUTABLE);

        // Hardware and headset media buttons are delivered to MediaButtonReceiver, which forwards
        // them to this session's callback.
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(ServiceOnline.this, MediaButtonReceiver.class);

        PendingIntent pending = PendingIntent.getBroadcast(ServiceOnline.this, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE);

        mediaSession.setMediaButtonReceiver(pending);


        mediaSession.setSessionActivity(intent);
        mediaSession.setActive(true);
        mediaSession.setMetadata(
                new MediaMetadataCompat.Builder()
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, App.mediaPlayer.getDuration())
                        .build()
        );


        // The same "close" pending intent serves the MediaStyle cancel button, the Dismiss action
        // and the delete intent fired when the notification is swiped away.
        Intent closeIntent = new Intent(ServiceOnline.this, ServiceOnline.class);
        closeIntent.setAction("close");
        PendingIntent deleteIntent = PendingIntent.getService(ServiceOnline.this, 0, closeIntent, PendingIntent.FLAG_IMMUTABLE);

        // The compact view shows actions 0, 1 and 2, previous, play/pause and next in the order
        // they are added below; Dismiss, at index 3, appears only when expanded.
        notificationCompat.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setShowCancelButton(true)
                .setMediaSession(mediaSession.getSessionToken())
                .setShowCancelButton(true)
                .setShowActionsInCompactView(0, 1, 2)
                        .setCancelButtonIntent(deleteIntent))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        if (App.mediaPlayer.isPlaying()) {
            playPauseBtn = R.drawable.media3_icon_pause;
        } else playPauseBtn = R.drawable.media3_icon_play;

        // clearActions is needed because the builder is static and reused; without it every
        // refresh would add four more buttons.
        notificationCompat.setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .clearActions()
                .addAction(R.drawable.ic_previous, "Previous", prevPi)
                .addAction(playPauseBtn, "Pause", togglePi)
                .addAction(R.drawable.ic_next, "Next", nextPi)
                .addAction(R.drawable.admob_close_button_white_cross, "Dismiss", deleteIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(null)
                .setAutoCancel(true)
                .setOngoing(false)
                .setDeleteIntent(deleteIntent)
                .setSmallIcon(R.drawable.ic_notif_icon, 1);

        // From API 26 the notification is both promoted to foreground and posted; on API 33 and up
        // that only happens with notification permission. Below API 26 it is just posted.
        // cancelAll removes every notification of this app before id 11 is posted again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (checkCallingOrSelfPermission(POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                    try {
                        startForeground(11, notificationCompat.build());
                    } catch (Exception ignored) {

                    }
                    mNotificationManager.cancelAll();
                    mNotificationManager.notify(11, notificationCompat.build());
                }
            } else {
                try {
                    startForeground(11, notificationCompat.build());
                } catch (Exception ignored) {

                }
                mNotificationManager.cancelAll();
                mNotificationManager.notify(11, notificationCompat.build());
            }
        } else {
            mNotificationManager.cancelAll();
            mNotificationManager.notify(11, notificationCompat.build());
        }
    }

    /**
     * Runs on the main handler about once per second and reschedules itself at the end; an
     * exception anywhere in the body skips the reschedule and ends the loop until something posts
     * it again.
     */
    public Runnable update = new Runnable() {
        @Override
        public void run() {
            try {

                if (App.mediaPlayer != null) {
                    // Durations above 900000000 ms are posted as 0 instead of their value.
                    timeTotal.postValue(App.mediaPlayer.getDuration() > 900000000 ?
                            0 : App.mediaPlayer.getDuration());
                    timeElapsed.postValue(App.mediaPlayer.getCurrentPosition());
                    // Track end is detected when the duration exceeds 6000 ms and the position is
                    // within 500 ms of it: with a duration of 120000 and position 119600, 119600 +
                    // 500 = 120100 >= 120000, so the repeat handling runs; tracks of 6 seconds or
                    // less never trigger it.
                    if (App.mediaPlayer.getDuration() > 6000
                            && (App.mediaPlayer.getCurrentPosition() + 500) >= App.mediaPlayer.getDuration()) {
                        // Repeat 2 plays a finished item (STATE still 1) again from the start and
                        // rewinds a playing or paused one, 1 leaves the track alone, 3 moves to
                        // the next item; other values do nothing.
                        switch (storageUtils.getRepeat()) {
                            case Consts.REPEAT_ONE:
                                seekTo(0);
                                if (App.STATE == 1 && !App.mediaPlayer.isPlaying()) App.mediaPlayer.start();
                                break;
                            case Consts.REPEAT_NONE:
                                break;
                            case Consts.REPEAT_ALL:
                                nextSurah();
                        }
                    }
                }
                handler.postDelayed(this, 1000);
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Each bind schedules the update loop again, on top of any loop already running from a
     * prepared player.
     */
    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        handler.postDelayed(update, 1000);
        return myBinder;
    }

    public void seekTo(int val) {
        if (App.mediaPlayer != null) App.mediaPlayer.seekTo(val);
        // Playing or paused as App.STATE has it.
        updatePlaybackState(App.STATE == 1 ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED);
    }

    /**
     * STATE is set to 0 before cleanup, and the receiver field is cleared so a later
     * onStartCommand does not unregister a receiver that is already gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        App.STATE = 0;

        if (broadcastReceiver != null) {
            this.unregisterReceiver(broadcastReceiver);
        }
        broadcastReceiver = null;
        // The update loop ends with the service.
        handler.removeCallbacks(update);
        // Releases the player without reset or pause, then the session; both static player and
        // instance session are unusable afterwards.
        stopForeground(true);


        if (App.mediaPlayer != null) {
            App.mediaPlayer.release();
            App.mediaPlayer = null;
        }
        if (mediaSession != null) mediaSession.release();

    }

    /**
     * Local binder: clients in the same process get the service instance itself and call its
     * public methods directly.
     */
    public class MyBinder extends Binder {
        public ServiceOnline getService() {
            return ServiceOnline.this;
        }
    }

    /**
     * Returns the default result, so onRebind is not called when a client binds again; onBind runs
     * instead and sets bound again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        return super.onUnbind(intent);
    }

    /**
     * Sizes the buffer from available(), fills it with a single read and decodes it as UTF-8; an
     * IOException returns null, which callers pass straight into the JSONObject constructor.
     */
    public String loadJSONFromAsset(String assetName) {
        String json = null;
        try {
            InputStream is = this.getAssets().open(assetName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
        return json;
    }


    /**
     * When the app's task is swiped from recents, playback is paused if running and the
     * notification is removed; the service itself is not stopped here.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (isPlaying())
            stopPlay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
        } else stopForeground(true);
    }
}
