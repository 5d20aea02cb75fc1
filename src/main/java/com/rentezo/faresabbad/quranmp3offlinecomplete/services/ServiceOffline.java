/*
 * Plays surahs from a playlist as a started and bound Android service. It shares playback state
 * through static LiveData fields, a media session and a media-style notification. onStartCommand
 * creates the helpers, the notification builder, the handler and the LiveData fields, and the
 * other methods rely on them. It then loads the playlist on a worker thread into mutablelist,
 * registers a receiver for stop broadcasts and puts the service in the foreground. The controls
 * and the session callbacks all act on the shared App.mediaPlayer and on selectedPosition, and
 * playNow builds a new player for each surah. The update runnable runs once a second to publish
 * duration and position and to apply the repeat mode at the end of a track.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete.services;

import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static com.rentezo.faresabbad.quranmp3offlinecomplete.App.mediaPlayer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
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
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.media.app.NotificationCompat.MediaStyle;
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

public class ServiceOffline extends Service {

    public static final String TAG = "ServiceOffline";
    /**
     * Set to true in onBind and back to false in onUnbind.
     */
    public static boolean bound = false;
    /**
     * Duration in milliseconds, posted by the update tick. Durations above 900000000 are published
     * as 0.
     */
    public static MutableLiveData<Integer> timeTotal;
    /**
     * Current position in milliseconds, posted by the update tick.
     */
    public static  MutableLiveData<Integer> timeElapsed;
    /**
     * Posted true when playback starts and false when it pauses. It has no initial value until one
     * of those happens.
     */
    public static  MutableLiveData<Boolean> playWhenReady;
    /**
     * Currently chosen surah. showPlayingNotif does nothing while this holds no value.
     */
    public static  MutableLiveData<SurahItem> selectedSurahMut;
    /**
     * Loaded playlist, posted from the worker thread. Until that post arrives its value is null,
     * so the Objects.requireNonNull calls in toggle, nextSurah and previousSurah throw.
     */
    public static MutableLiveData<ArrayList<SurahItem>> mutablelist;
    public static Handler handler;
    public static NotificationCompat.Builder notificationCompat;
    public static NotificationManager mNotificationManager;
    public static final String COMMAND_KEY = "command";
    public static final int COMMAND_CLOSE = 555;
    public static final int COMMAND_TOGGLE = 666;
    /**
     * Index into the value of mutablelist. -1 means nothing has been chosen yet, and toggle then
     * starts index 0.
     */
    public static int selectedPosition = -1;
    public static IntentFilter intentFilter;
    public static BroadcastReceiver broadcastReceiver;
    public static final String ACTION_CLOSE = "close";
    public static SharedPreferencesHelper preferencesHelper;
    MediaSessionCompat mediaSession;
    /**
     * Drawable id for the middle notification action. showPlayingNotif chooses it each time from
     * the player's state.
     */
    int playPauseBtn;
    MyBinder myBinder = new MyBinder();

    public static  StorageUtils storageUtils;

    /**
     * Cleared every time playback is resumed through toggle or the session callbacks.
     */
    public static boolean stopForAd;

    /**
     * Carries COMMAND_CLOSE under COMMAND_KEY. Request codes 1 and 2 keep this intent and
     * pPlayPause apart as separate PendingIntents.
     */
    public static PendingIntent pClose;
    public static PendingIntent pPlayPause;

    /**
     * The update tick reschedules itself at the end of its try block. An exception thrown before
     * that point ends the loop until onBind or a new prepared player posts it again.
     */
    public Runnable update = new Runnable() { @Override public void run() {


        try {

            if (mediaPlayer!=null){
                timeTotal.postValue(mediaPlayer.getDuration() > 900000000  ? 0 : mediaPlayer.getDuration());
                timeElapsed.postValue(mediaPlayer.getCurrentPosition());

                // The end-of-track check runs only for tracks longer than 6000 ms. The 500 ms
                // margin lets a once-a-second sample count as the end. Example: duration 60000 and
                // position 59600 give 60100 >= 60000, so the end is reached.
                if (mediaPlayer.getDuration() > 1000 * 6) {
                    if (mediaPlayer.getCurrentPosition() + 500 >=  mediaPlayer.getDuration()) { //reached the end
                        // The repeat mode is read again on every tick, so a change takes effect at
                        // the next track end. With REPEAT_NONE the end condition can stay true on
                        // every tick and nothing happens.
                        int repeat = storageUtils.getRepeat();
                        switch (repeat) {
                            case Consts.REPEAT_NONE:
                                break;

                            case Consts.REPEAT_ONE:
                                //singleSurah repeate: a finished surah (STATE still 1) plays
                                // again from the start, a playing one is only rewound, a paused
                                // one stays paused
                                seekTo(0);
                                if (App.STATE == 1 && !mediaPlayer.isPlaying()) mediaPlayer.start();
                                break;

                            case Consts.REPEAT_ALL:
                                //repeatAllSurahs
                                nextSurah();
                                break;
                        }
                    }
                }

            }

        handler.postDelayed(this, 1000); }catch (Exception e){}}};

    @Override
    public void onCreate() {
        // Setup does not happen here. All of it is in onStartCommand.
        super.onCreate();


    }


    /**
     * Linear search that matches on file, description, title and type, returning -1 when nothing
     * matches. Type is compared with Objects.equals, so two null types match. The other three
     * fields are compared with equals on the list item's fields.
     */
    private int getPosition(ArrayList<SurahItem> list, SurahItem get) {

        for (int i = 0; i < list.size(); i++) {
            SurahItem model = list.get(i);
            if (model.file.equals(get.file) && model.description.equals(get.description) && model.title.equals(get.title)  &&  Objects.equals(model.type, get.type))
                return i;
        }
        return -1;
    }
    @SuppressLint({"UnspecifiedImmutableFlag", "NewApi"})
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: ");
        if (intent != null) {
            intent.getIntExtra(COMMAND_KEY, 0);

            if (intent.getAction()!=null){

                if (intent.getAction().equals(ACTION_CLOSE)){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        stopForeground(STOP_FOREGROUND_REMOVE);
                    } else {
                        stopForeground(true);
                    }
                }
            }
            else {
                try {

                    // Both helpers are created again on every setup start and replace the static
                    // instances.
                    preferencesHelper = new SharedPreferencesHelper(this);
                    storageUtils = new StorageUtils(this);





                    // The builder is static and reused across starts, so settings applied in
                    // showPlayingNotif carry over into later notifications.
                    if (notificationCompat == null) {
                        notificationCompat = new NotificationCompat.Builder(this, App.CHANNEL_ID);
                        notificationCompat.setSmallIcon(R.drawable.ic_notif_icon).setContentTitle(getString(R.string.app_name));
                    }

                    // The channel has to exist before startForeground below posts to
                    // App.CHANNEL_ID.
                    App.createNotifactionChannel(this);
                    mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    // Each LiveData field is created only when it is null, so observers attached
                    // during an earlier start stay connected to the same instances.
                    if (timeTotal == null) {
                        timeTotal = new MutableLiveData<>();
                        timeTotal.setValue(0);
                    }
                    if (timeElapsed == null) {
                        timeElapsed = new MutableLiveData<>();
                        timeElapsed.setValue(0);
                    }

                    if (handler == null) {
                        // The handler uses the main looper, so the update tick touches the player
                        // on the main thread like the controls do.
                        handler = new Handler(getMainLooper());
                    }
                    if (playWhenReady == null) {
                        playWhenReady = new MutableLiveData<>();
                    }

                    if (selectedSurahMut == null) {
                        selectedSurahMut = new MutableLiveData<>();
                    }

                    if (mutablelist == null) {
                        mutablelist = new MutableLiveData<>();
                    }

                    // load the playlist on a background thread
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            try {

                                ArrayList<SurahItem> list = new ArrayList<>();
                                // The value of nameOfButtonClick picks the source. FAVORITE reads
                                // the favorites from the database, OFFLINE reads the offline
                                // asset, and any other value reads the online asset.
                                if (  App.getInstance().nameOfButtonClick.equals(Utils.FAVORITE) ) {
                                    DatabaseHelper db = new DatabaseHelper(ServiceOffline.this);
                                    list = db.getFavoriteItems();


                                }else {

                                  String json = loadJSONFromAsset(App.getInstance().nameOfButtonClick.equals(Utils.OFFLINE) ? "offline/playlist.json" : "online/playlist.json");
                                    // Parse the JSON and create the playlist
                                    JSONObject jsonObject = new JSONObject(json);
                                    // The asset must be a top-level object with an "items" array,
                                    // and each element goes through SurahItem.fromJson. A
                                    // JSONException stops the worker, and in that case no list is
                                    // posted.
                                    JSONArray jsonArray = jsonObject.getJSONArray("items");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        list.add(SurahItem.fromJson(jsonArray.getJSONObject(i)));
                                    }
                                }


                                // The starting surah is the one already in App, else the saved
                                // model, else the first list item. An empty list leaves it unset
                                // and is posted as it is.
                                if (App.getInstance().surahItem == null) {
                                    if (preferencesHelper.getModel() != null) {
                                        App.getInstance().surahItem = preferencesHelper.getModel();
                                    } else if (!list.isEmpty())
                                        App.getInstance().surahItem = list.get(0);
                                }

                                Optional<SurahItem> any = null;

                                try {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        // This search uses SurahItem.equals, while getPosition and
                                        // play compare the fields one by one.
                                        any = list.stream().filter(s -> s.equals(App.getInstance().surahItem)).findFirst();
                                    }
                                } catch (Exception e) {
                                }


                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                                    // When the current surah is in the new list, its index is
                                    // found again so that selectedPosition points into this list.
                                    // Otherwise, for example after switching from favorites to the
                                    // offline list, the old player is released.
                                    if (any.isPresent()) {
                                        try {
                                            if (mediaPlayer!=null && mediaPlayer.isPlaying()) {
                                                playWhenReady.postValue(true);
                                            }
                                        } catch (Exception e) {
                                            // If isPlaying throws, playback is assumed to be
                                            // running.
                                            playWhenReady.postValue(true);
                                        }
                                        selectedPosition = getPosition(list, App.getInstance().surahItem);
                                        new Handler(getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // setValue must run on the main thread, so this
                                                // value is posted through a main-looper handler
                                                // while the list uses postValue.
                                                selectedSurahMut.setValue(App.getInstance().surahItem);
                                            }
                                        });



                                    } else {
                                        // Released on the main thread, which also uses the player.
                                        new Handler(getMainLooper()).post(() -> {
                                            try {
                                                if (mediaPlayer != null) {
                                                    mediaPlayer.reset();
                                                    mediaPlayer.release();
                                                    mediaPlayer=null;
                                                }
                                            } catch (Exception e) {}
                                        });
                                    }
                                }
                                // The list is posted even when it is empty or does not contain the
                                // current surah.
                                mutablelist.postValue(list);
                            }catch (JSONException e){}
                        }
                    });
                    thread.start();


                    // The receiver of an earlier start is replaced, not left registered.
                    if (broadcastReceiver != null) unregisterReceiver(broadcastReceiver);
                    broadcastReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, final Intent intent) {
                            // Only STOP_OFFLINE acts: it releases the player and stops the service.
                            // STOP_ONLINE, which stopOnlineService() sends on this same action, is
                            // ignored here.
                            if (intent.getIntExtra(Consts.KEY_STOP, 0) != 0) {
                                if (intent.getIntExtra(Consts.KEY_STOP, 0) == Consts.STOP_OFFLINE) {
                                    try {
                                        if (mediaPlayer != null) {
                                            // The field is set to null after release so that later
                                            // checks see that no player exists.
                                            mediaPlayer.pause();
                                            mediaPlayer.reset();
                                            mediaPlayer.release();
                                            mediaPlayer=null;
                                        }
                                    } catch (Exception e){}

                                    try {
                                        // stopSelf leads to onDestroy, which releases the session
                                        // and unregisters this receiver.
                                        stopSelf();
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }

                                }
                            }


                        }
                    };
                    // From API 33 on, the receiver is registered as not exported, so only
                    // broadcasts from this app, such as the ones stopOnlineService sends, reach
                    // it.
                    intentFilter    = new IntentFilter();
                    intentFilter.addAction(Consts.ACTION);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        registerReceiver(broadcastReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
                    }
                    else {
                        registerReceiver(broadcastReceiver, intentFilter);
                    }


                    // The extras use the same COMMAND_KEY and command values that the static
                    // PendingIntent fields carry.
                    Intent closeIntent = new Intent(this, getClass());
                    closeIntent.putExtra(COMMAND_KEY, COMMAND_CLOSE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        pClose = PendingIntent.getActivity(this, 1, closeIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    } else {
                        pClose = PendingIntent.getActivity(this, 1, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }


                    Intent iPlayPause = new Intent(this, getClass());
                    iPlayPause.putExtra(COMMAND_KEY, COMMAND_TOGGLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        pPlayPause = PendingIntent.getActivity(this, 2, iPlayPause, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    } else {
                        pPlayPause = PendingIntent.getActivity(this, 2, iPlayPause, PendingIntent.FLAG_UPDATE_CURRENT);
                    }


                    // From API 33 on, the service goes to the foreground only if
                    // POST_NOTIFICATIONS has been granted. Any exception during the whole setup is
                    // swallowed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (checkCallingOrSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                            startForeground(11, notificationCompat.build());

                        }
                    } else {
                        startForeground(11, notificationCompat.build());
                    }
                } catch (Exception e){}
            }
        }
        Log.d(TAG, "onStartCommand: is intent null "+ (intent != null));

        return START_NOT_STICKY ;

    }

    /**
     * Broadcasts STOP_ONLINE and reports paused to the session first, then pauses the player, sets
     * App.STATE to -1 and refreshes the notification. Only the session report and the broadcast
     * happen when there is no player.
     */
    public void stopPlay() {
        stopOnlineService();
        updatePlaybackState(STATE_PAUSED);

        if (mediaPlayer!=null){
            mediaPlayer.pause();
            playWhenReady.postValue(false);
            App.STATE = -1;
            showPlayingNotif();

        }
    }


    /**
     * Does nothing while an interstitial ad is shown. With no selection it starts item 0. With a
     * selection but no player it rebuilds the player through play. Otherwise it switches between
     * pause and start.
     */
    public void toggle() {

        if (IntertestialAdManager.adShown){
            return;
        }

        if (selectedPosition==-1) {
            selectedPosition = 0;
            // play finds the item again by its fields and sets selectedPosition itself, so the
            // value assigned above is only a starting point.
            play(Objects.requireNonNull(mutablelist.getValue()).get(selectedPosition));

        } else {

            if (mediaPlayer==null){
                play(Objects.requireNonNull(mutablelist.getValue()).get(selectedPosition));
            }else {

                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playWhenReady.postValue(false);
                    updatePlaybackState(STATE_PAUSED);
                    showPlayingNotif();


                    App.STATE = -1;


                } else {
                    mediaPlayer.start();
                    App.STATE = 1;
                    stopForAd = false;
                
                    playWhenReady.postValue(true);
                    updatePlaybackState(STATE_PLAYING);
                    showPlayingNotif();

                }
            }

        }

    }




    /**
     * No wrap-around: with 114 items at index 113, 114 < 114 fails and nothing plays. With shuffle
     * on, another surah of the list is picked at random instead.
     */
    public void nextSurah() {

        // Utils.nextPosition gets the current index, the list size and the shuffle flag. Its
        // result is used only if it is smaller than the size.
        int next = Utils.nextPosition(selectedPosition, Objects.requireNonNull(mutablelist.getValue()).size(), storageUtils.getShuffle());
        if (next < (Objects.requireNonNull(mutablelist.getValue())).size()) {
            selectedPosition = next;
            Log.d(TAG, "next: SELECTED POS="+selectedPosition);
            play((Objects.requireNonNull(mutablelist.getValue())).get(selectedPosition));


        }
    }




    /**
     * Steps back one item, with no shuffle and no wrap-around. At index 0 the test 0 - 1 > -1
     * fails and nothing happens, and the same is true at -1.
     */
    public void previousSurah() {


        if (selectedPosition - 1>-1) {
            selectedPosition -= 1;
            play((Objects.requireNonNull(mutablelist.getValue())).get(selectedPosition));


        }
    }








    public boolean isPlaying() {
        if (mediaPlayer==null)
            return false;
        else
        return mediaPlayer.isPlaying();
    }


    /**
     * Does nothing while an ad is shown or before the list is loaded. It plays the first item
     * whose file, title and description match, without comparing type as getPosition does. A surah
     * that is not in the list plays nothing.
     */
    public void play(SurahItem surah) {

        if (IntertestialAdManager.adShown){
            return;
        }

        if (mutablelist.getValue() == null)
            return;

        for (int i = 0; i < (mutablelist.getValue()).size(); i++) {
            SurahItem surahItem = mutablelist.getValue().get(i);
            if (surahItem.file.equals(surah.file) && surahItem.title.equals(surah.title) && surahItem.description.equals(surah.description)) {
                selectedPosition = i;
                Log.d(TAG, "play: SELECTED POS="+selectedPosition);
                playNow(selectedPosition);
                break;
            }
        }
    }




    /**
     * The parameter hides the field of the same name, which play has already set to the same
     * index. The surah is saved to preferences so that onStartCommand can restore it as the
     * starting item after a restart.
     */
    private void playNow(int selectedPosition) {

        if (IntertestialAdManager.adShown){
            return;
        }
        selectedSurahMut.setValue((Objects.requireNonNull(mutablelist.getValue())).get(selectedPosition));

        //save surah as chosen
        SurahItem model = mutablelist.getValue().get(selectedPosition);
        preferencesHelper.saveModel(model);

        App.getInstance().surahItem = model;


        try {

            // The old player is reset and released before a new one is made, so the service only
            // ever holds one player.
            if (mediaPlayer!=null){
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            mediaPlayer = new MediaPlayer();

            // Type "URI" means the file field is parsed as a URI. Any other type is a file name
            // under assets/offline/. Errors from either path are printed by the catch below, and
            // playback does not start.
            if (model.type.equals("URI")) {
                mediaPlayer.setDataSource(this, Uri.parse(model.file));

            }else {

                AssetFileDescriptor fileDescriptor = getAssets().openFd("offline/" + model.file);
                mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                fileDescriptor.close();
            }

            // Preparation finishes asynchronously. Playback, the notification, the state report
            // and the update tick only start in the prepared listener.
            mediaPlayer.prepareAsync();

            // STOP_ONLINE is broadcast on every new playback.
            stopOnlineService();

            // The listener runs once the new player is ready. It starts playback, refreshes the
            // notification, sets App.STATE to 1, publishes the real playing flag and schedules the
            // update tick.
            mediaPlayer.setOnPreparedListener(mp -> {
                mp.start();
                showPlayingNotif();

                App.STATE = 1;
                playWhenReady.postValue(mp.isPlaying());
                // The if covers only setMetadata. showPlayingNotif() just above creates the
                // session, because selectedSurahMut was set in playNow.
                if (mediaPlayer!=null)
            mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mediaPlayer.getDuration())
                    .build());

            updatePlaybackState(STATE_PLAYING);
                handler.postDelayed(update, 1000);
            });


        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Broadcasts Consts.ACTION with KEY_STOP set to STOP_ONLINE. The receiver in this class only
     * acts on STOP_OFFLINE.
     */
    private void stopOnlineService() {
        Intent intent = new Intent();
        intent.setAction(Consts.ACTION);
        intent.putExtra(Consts.KEY_STOP, Consts.STOP_ONLINE);
        sendBroadcast(intent);
    }

    /**
     * Does nothing until both the session and the player exist. The reported position is read from
     * the player, with a speed of 1.0.
     */
    private void updatePlaybackState(int state) {
        if (mediaSession != null && mediaPlayer != null) {
            PlaybackStateCompat newPlaybackState = new PlaybackStateCompat.Builder()
                    .setActions(
                            PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE |
                                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                                            | PlaybackStateCompat.ACTION_SEEK_TO
                    )
                    .setState(state, mediaPlayer.getCurrentPosition(), 1.0f)
                    .build();
            mediaSession.setPlaybackState(newPlaybackState);

        }
    }


    @SuppressLint({"NewApi", "UnspecifiedImmutableFlag"})
    private void showPlayingNotif() {
        // No notification is built until a surah has been selected.
        if (selectedSurahMut.getValue() == null)
            return;

        String title = selectedSurahMut.getValue().title;



        // Request code 13 keeps this open intent apart from the other PendingIntents made with
        // getActivity.
        Intent openIntent = new Intent(this, SplashActivity.class);
        PendingIntent pendingOpen;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingOpen = PendingIntent.getActivity(this, 13, openIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }else {
            pendingOpen = PendingIntent.getActivity(this, 13, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        notificationCompat.setContentTitle(getString(R.string.app_name))
                .setContentText(title)
                .setContentIntent(pendingOpen)
                .setSmallIcon(R.drawable.ic_notif_icon);

        notificationCompat.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notif_bg));

        // The session is created on the first notification and kept until onDestroy releases it.
        if (mediaSession == null){

            // init media session
            mediaSession = new MediaSessionCompat(this, getPackageName());
            mediaSession.setActive(true);
            mediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public void onPause() {
                    super.onPause();

                    if (mediaPlayer!=null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            App.STATE = -1;
                            playWhenReady.postValue(false);

                            updatePlaybackState(STATE_PAUSED);

                        }else {
                          
                            if (IntertestialAdManager.adShown){
                                return;
                            }
                            mediaPlayer.start();
                            App.STATE = 1;
                            stopForAd = false;
                            playWhenReady.postValue(true);
                            updatePlaybackState(STATE_PLAYING);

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

                // seekTo already reports a state based on App.STATE. The second report here sets
                // PLAYING no matter which state was reported before.
                @Override
                public void onSeekTo(long pos) {

                    seekTo((int) pos);
                    updatePlaybackState(STATE_PLAYING);
                }

                // Same toggle as onPause, but the whole body is inside a try block and there is no
                // null check on the player.
                @Override
                public void onPlay() {
                    super.onPlay();
                    try {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            App.STATE = -1;
                            playWhenReady.postValue(false);

                            updatePlaybackState(STATE_PAUSED);

                        }else {
                          
                            if (IntertestialAdManager.adShown){
                                return;
                            }
                            mediaPlayer.start();
                            App.STATE = 1;
                            stopForAd = false;
                            playWhenReady.postValue(true);
                            updatePlaybackState(STATE_PLAYING);
                        }
                    }catch (Exception e){}

                }
            });



            // The second setState replaces the first in the builder, so the session starts out
            // reported as playing at the player's position.
            mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setActions(
                            PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE |
                                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                                            | PlaybackStateCompat.ACTION_SEEK_TO
                    )
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0L, 1.0f)
                    .setState(PlaybackStateCompat.STATE_PLAYING, mediaPlayer.getCurrentPosition(), 1.0f)
                    .build());
        }


        // All three share request code 0 but have different actions. Because of that they stay
        // separate PendingIntents and are not merged.
        PendingIntent pIntentPlay = PendingIntent.getBroadcast(this, 0, (new Intent(this,  NotificationReceiverOffline.class)).setAction(Consts.PLAY), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pIntentForward = PendingIntent.getBroadcast(this, 0, (new Intent(this,  NotificationReceiverOffline.class)).setAction(Consts.NEXT), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pIntentPrevious = PendingIntent.getBroadcast(this, 0, (new Intent(this,  NotificationReceiverOffline.class)).setAction(Consts.PREVIOUS), PendingIntent.FLAG_IMMUTABLE);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, MediaButtonReceiver.class);
        // Sends hardware and headset media-button events to MediaButtonReceiver, which passes them
        // on to this session.
        PendingIntent mbrIntent = PendingIntent.getBroadcast( this, 0 , mediaButtonIntent,PendingIntent.FLAG_IMMUTABLE);
        mediaSession.setMediaButtonReceiver(mbrIntent);
        // Open the app from the session.
        mediaSession.setSessionActivity(pendingOpen);

        // The cancel button, the Dismiss action and swiping the notification away all send this
        // intent. onStartCommand then only removes the foreground notification.
        Intent i = new Intent(this, ServiceOffline.class);
        i.setAction(ACTION_CLOSE);
        PendingIntent rmIntent = PendingIntent.getService(this, 1, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mediaPlayer.getDuration())
                .build());

        // The compact view shows actions 0, 1 and 2, which are previous, play/pause and next.
        // Dismiss only appears in the expanded view.
        notificationCompat.setStyle(
                new MediaStyle()

                        .setShowCancelButton(true)

                        .setMediaSession(mediaSession.getSessionToken())
                        .setCancelButtonIntent(rmIntent)
                        .setShowActionsInCompactView(0, 1, 2))
                .setVisibility(Notification.VISIBILITY_PUBLIC).setDeleteIntent(rmIntent);



        // The icon shows the player's state at the moment the notification is built. Each call
        // after a state change rebuilds it.
        if (mediaPlayer.isPlaying()) {
            playPauseBtn = R.drawable.media3_icon_pause;
        }
        else
            playPauseBtn =  R.drawable.media3_icon_play;

        // clearActions comes first because the builder is static and reused. Without it, actions
        // would pile up on every refresh.
        notificationCompat.setPriority(Notification.PRIORITY_DEFAULT)
                .clearActions()

                .addAction(R.drawable.ic_previous, "Previous", pIntentPrevious)
                .addAction(playPauseBtn,  "Pause", pIntentPlay)
                .addAction(R.drawable.ic_next, "Next", pIntentForward)

                .addAction(R.drawable.admob_close_button_white_cross, "Dismiss", rmIntent)
                .setAutoCancel(true);

        notificationCompat.setVisibility(Notification.VISIBILITY_PUBLIC);


        // Not ongoing, so the notification can be swiped away once the service is out of the
        // foreground.
        notificationCompat.setSound(null).setOngoing(false);




        notificationCompat.setSmallIcon(R.drawable.ic_notif_icon, 1);


        // From API 26 on, startForeground is tried and notify then posts the same notification.
        // Below API 26 only notify is used. Id 11 matches onStartCommand, so each call updates one
        // notification in place. From API 33 on, nothing is posted without the permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (checkCallingOrSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                    try {
                        startForeground(11, notificationCompat.build());

                    }catch (Exception e){}
                    mNotificationManager.notify(11, notificationCompat.build());

                }
            } else {
                try {
                    startForeground(11, notificationCompat.build());
                }catch (Exception e){}

                mNotificationManager.notify(11, notificationCompat.build());

            }
        }
        else {
            mNotificationManager.notify(11, notificationCompat.build());
        }



    }


    @Override
    public IBinder onBind(Intent intent) {

        bound = true;
        handler.postDelayed(update, 1000);
        return myBinder;

    }

    /**
     * Reports playing or paused as App.STATE has it.
     */
    public void seekTo(int progress) {
        if (mediaPlayer!=null){
            mediaPlayer.seekTo(progress);
        }
        updatePlaybackState(App.STATE == 1 ? STATE_PLAYING : STATE_PAUSED);
    }


    /**
     * Gives bound clients the service instance so that they can call its control methods directly.
     */
    public class MyBinder extends Binder {
        public ServiceOffline getService() { return ServiceOffline.this; }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaSession != null) {
            mediaSession.release();
        }
        App.STATE = 0;
        if (broadcastReceiver!=null)
            unregisterReceiver(broadcastReceiver);
        broadcastReceiver = null;
        // The update loop ends with the service.
        if (handler != null) handler.removeCallbacks(update);


        stopForeground(true);


        if (mediaPlayer!=null) {
            mediaPlayer.release();
            mediaPlayer=null;
        }

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (isPlaying()) {
            stopPlay();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
    }
    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        return super.onUnbind(intent);
    }


    /**
     * Reads the whole asset into a buffer sized by available() and decodes it as UTF-8. Returns
     * null on an IOException.
     */
    public String loadJSONFromAsset(String fileName) {
        String json;
        try {
            InputStream is = getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            return null;
        }
        return json;
    }
}
