/*
 * Shows a playback screen for a list of surahs held by ServiceOnline. onStart starts and binds the
 * service, and onServiceConnected attaches observers to the service's static LiveData so the
 * title, list, play icon, seek bar and times follow it. User actions go the other way: buttons,
 * seek drags, list taps and the options menu call methods on the bound serviceOnline, while
 * shuffle and repeat choices are stored through StorageUtils and shown as icons. The list can be
 * searched and slid in and out. A long press can copy a bundled asset from offline/ to share it or
 * to set it as the default ringtone, notification or alarm sound. getRefs must run before the
 * service connects, because the observers write into the views it finds.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rentezo.faresabbad.quranmp3offlinecomplete.App;
import com.rentezo.faresabbad.quranmp3offlinecomplete.ApplovinUtils;
import com.rentezo.faresabbad.quranmp3offlinecomplete.Consts;
import com.rentezo.faresabbad.quranmp3offlinecomplete.PermissionManager;
import com.rentezo.faresabbad.quranmp3offlinecomplete.R;
import com.rentezo.faresabbad.quranmp3offlinecomplete.StorageUtils;
import com.rentezo.faresabbad.quranmp3offlinecomplete.Utils;
import com.rentezo.faresabbad.quranmp3offlinecomplete.adapters.SurahAdapter;
import com.rentezo.faresabbad.quranmp3offlinecomplete.ads.BannerAdManager;
import com.rentezo.faresabbad.quranmp3offlinecomplete.callbacks.CallbackSurah;
import com.rentezo.faresabbad.quranmp3offlinecomplete.database.DatabaseHelper;
import com.rentezo.faresabbad.quranmp3offlinecomplete.models.SurahItem;
import com.rentezo.faresabbad.quranmp3offlinecomplete.services.ServiceOnline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Player screen that binds to ServiceOnline, mirrors its LiveData into the views, and routes
 * button taps and list selections to the service.
 */
public class ListOnlineActivity extends AppCompatActivity implements CallbackSurah {

    /**
     * Static so onSurahSelected can reach it. It is set in getRefs.
     */
    public static LinearLayout controls;
    /**
     * Replaced by each mutablelist emission, so filter and the like button always act on the
     * newest instance. It stays null until the first emission.
     */
    SurahAdapter adapter;
    /**
     * Created in getRefs. Favorites are checked, added and removed by the surah's file value.
     */
    private DatabaseHelper dbHelper;
    /**
     * Assigned in onServiceConnected, and nothing here sets it back to null, so it can still hold
     * a service after unbinding. The handlers therefore check isBound as well as null.
     */
    @SuppressLint("StaticFieldLeak")
    public static ServiceOnline serviceOnline;
    /**
     * Set true in onServiceConnected and false in onServiceDisconnected. Most calls into
     * serviceOnline check it first.
     */
    boolean isBound;
    /**
     * Used only by the play/pause handler, as a copy of isPlay taken at the moment of the tap.
     */
    boolean allow = false;
    StorageUtils storageUtils;
    LinearLayout llTitle;
    private ImageView playPauseButton;
    ProgressBar progressBar;
    EditText etSearch;
    ImageView ivLike, btn_list, btnShuffle, btnPrevious, btnNext, btnRepeat;
    /**
     * The sliding list panel. The back key and the list button both decide what to do from its
     * visibility.
     */
    RelativeLayout rvList;
    /**
     * The surah shown in the header, assigned by the selectedSurahMut observer. The like button
     * acts on it and does nothing while it is null.
     */
    SurahItem surahModel;
    RecyclerView recyclerView;
    TextView tvTitle, tvDis, tvTimeElapsed, tvTimeTotal;
    SeekBar seekBar;
    /**
     * Mirrors the last playWhenReady value. It is false until that LiveData first emits.
     */
    boolean isPlay = false;
    /**
     * The full, unfiltered list from the last mutablelist emission, set to an empty list in
     * onCreate. filter always searches this list rather than the filtered view, so clearing the
     * search text brings back every item.
     */
    ArrayList<SurahItem> surahItemsAds;

    /**
     * Each successful connection runs onServiceConnected again and adds a fresh set of observers
     * and listeners. The observers use this activity as their lifecycle owner.
     */
    @SuppressLint("SetTextI18n")
    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            isBound = true;
            // The cast requires the service to return a ServiceOnline.MyBinder from its binding.
            // Any other binder type throws a ClassCastException here.
            serviceOnline = ((ServiceOnline.MyBinder) service).getService();

            // Shows the selected item's title, or the first item's when selectedPosition is
            // negative. The title is split on " - " and its first three parts go on separate
            // lines, so "A - B - C" becomes "A\nB\nC". A title with fewer than three parts fails
            // at the index, and the null checks do not cover that case.
            ServiceOnline.mutablelist.observe(ListOnlineActivity.this, surahItems -> {
                surahItemsAds = surahItems;
                if (!surahItems.isEmpty()) {
                    // selectedPosition is read from the service when the list emits, and it must
                    // be a valid index into the emitted list.
                    if (ServiceOnline.selectedPosition >= 0) {
                        String[] titles = surahItems.get(ServiceOnline.selectedPosition).title.split(" - ");
                        String firstPart = (titles[0] == null ? "" : titles[0]);
                        String secondPart = (titles[1] == null ? "" : titles[1]);
                        String thirdPart = (titles[2] == null ? "" : titles[2]);
                        tvTitle.setText(firstPart + "\n" + secondPart + "\n" + thirdPart);
                        // setSelected(true) lets a marquee TextView scroll a long title.
                        tvTitle.setSelected(true);
                        tvDis.setText(surahItems.get(ServiceOnline.selectedPosition).description);
                        tvDis.setSelected(true);
                    } else {
                        String[] titles = surahItems.get(0).title.split(" - ");
                        String firstPart = (titles[0] == null ? "" : titles[0]);
                        String secondPart = (titles[1] == null ? "" : titles[1]);
                        String thirdPart = (titles[2] == null ? "" : titles[2]);
                        tvTitle.setText(firstPart + "\n" + secondPart + "\n" + thirdPart);
                        tvTitle.setSelected(true);
                        tvDis.setText(surahItems.get(0).description);
                        tvDis.setSelected(true);
                    }
                }
                // The adapter is rebuilt from the emitted list on every emission, an empty one too.
                adapter = new SurahAdapter(ListOnlineActivity.this, surahItemsAds, ListOnlineActivity.this);
                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(new LinearLayoutManager(ListOnlineActivity.this));

            });

            // Keeps the title, list highlight and like icon in step with the surah the service
            // selects.
            ServiceOnline.selectedSurahMut.observe(ListOnlineActivity.this, surah -> {
                Log.d("ServiceOnline", "onServiceConnected: calling onItemSelectedOfAdapter");
                // Same three-line title layout as in the list observer, here built from the surah
                // the service has just selected.
                String[] titles = surah.title.split(" - ");
                String firstPart = (titles[0] == null ? "" : titles[0]);
                String secondPart = (titles[1] == null ? "" : titles[1]);
                String thirdPart = (titles[2] == null ? "" : titles[2]);
                tvTitle.setText(firstPart + "\n" + secondPart + "\n" + thirdPart);
                tvTitle.setSelected(true);
                tvDis.setText(surah.description);
                tvDis.setSelected(true);

                // surahModel is assigned only once an adapter exists. This keeps adapter non-null
                // whenever the like button acts on surahModel.
                if (recyclerView.getAdapter() != null) {
                    ((SurahAdapter) recyclerView.getAdapter()).onItemSelected(surah);
                    ListOnlineActivity.this.surahModel = surah;
                }

                // The like icon reflects whether the current surah's file is stored as a favorite.
                if (surahModel != null) {
                    if (dbHelper.isFavorite(surahModel.file)) {
                        ivLike.setImageResource(R.drawable.ic_like);
                    } else {
                        ivLike.setImageResource(R.drawable.ic_unlike);
                    }
                }
            });

            try {
                // Posted to the main looper so the check runs after this callback returns. The
                // controls appear if playback is already running when the service connects.
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // App.mediaPlayer is checked for null before isPlaying is called on it.
                        if (App.mediaPlayer != null) {
                            if (App.mediaPlayer.isPlaying()) {
                                controls.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            } catch (Exception e) {

            }


            // true means playing: the icon switches and the button rotates. isPlay records the
            // state for the play/pause handler.
            ServiceOnline.playWhenReady.observe(ListOnlineActivity.this, aBoolean -> {
                if (aBoolean) {
                    playPauseButton.setImageResource(R.drawable.ic_state_playing);
                    startAnimation(R.anim.rotate_backward);
                    isPlay = true;
                } else {
                    playPauseButton.setImageResource(R.drawable.ic_state_paused);
                    startAnimation(R.anim.rotate_forward);
                    isPlay = false;
                }
                // The adapter is null until mutablelist first emits. The cast call then throws and
                // is ignored.
                try {
                    ((SurahAdapter) recyclerView.getAdapter()).setPlayWhenReady(aBoolean);
                } catch (Exception exception) {
                }
            });

            // The seek bar max and position use the same units as the values passed to
            // Utils.format, so progress maps straight to seekTo.
            ServiceOnline.timeTotal.observe(ListOnlineActivity.this, integer -> {
                seekBar.setMax(integer);
                tvTimeTotal.setText(Utils.format(integer));
            });

            // Each elapsed-time update moves both the label and the seek bar thumb, in the same
            // units as timeTotal.
            ServiceOnline.timeElapsed.observe(ListOnlineActivity.this, integer -> {
                tvTimeElapsed.setText(Utils.format(integer));
                seekBar.setProgress(integer);
            });

            // The buffering listener is attached only to the player that exists when the service
            // connects.
            if (App.mediaPlayer != null) {
                // Buffering start and end toggle the spinner. Returning false marks the info as
                // not handled.
                App.mediaPlayer.setOnInfoListener((mp, what, extra) -> {
                    switch (what) {
                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                            progressBar.setVisibility(View.VISIBLE);
                            break;
                        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                            progressBar.setVisibility(View.GONE);
                            break;
                    }
                    return false;
                });
            }

            // Set on every connection. The listener calls serviceOnline, which this callback has
            // just assigned.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek the player; the timeElapsed observer also calls
                    // setProgress, and reacting to that would seek back to where playback already
                    // is on every tick.
                    if (fromUser && isBound) {
                        // Example: with a max of 300000 and the thumb dragged to the middle,
                        // progress is 150000, and that same number is passed to seekTo.
                        serviceOnline.seekTo(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only isBound is cleared here. serviceOnline keeps its old reference, and the
            // observers stay attached until the activity's lifecycle removes them.
            isBound = false;
        }
    };

    /**
     * With the list open and a service reference present, the decision is posted to the next
     * main-loop pass. While playing, back only slides the list away; otherwise the normal back
     * runs. With the list hidden, or before any service was set, the normal back runs at once.
     */
    @Override
    public void onBackPressed() {
        if (rvList.getVisibility() == View.VISIBLE && serviceOnline != null) {
            new Handler(getMainLooper()).post(() -> {
                if (serviceOnline.isPlaying()) {

                    // While audio plays, the first back hides the list. A second back, with the
                    // list now hidden, takes the else branch below and leaves the screen.
                    hideViewFromTop(rvList);
                    btn_list.setBackgroundColor(Color.TRANSPARENT);
                } else {

                    ListOnlineActivity.super.onBackPressed();
                }
            });
        } else {

            ListOnlineActivity.super.onBackPressed();
        }
    }


    /**
     * Finds the views, creates the database helper and sets the listeners that do not need the
     * service. It must run after setContentView and before any service callback, because the
     * observers and the static controls field use the views found here. The list button toggles
     * rvList according to its visibility, and the search box filters on every text change.
     */
    void getRefs() {
        ivLike = findViewById(R.id.ivLike);
        progressBar = findViewById(R.id.progressBar);
        recyclerView = findViewById(R.id.recyclerview);
        tvTitle = findViewById(R.id.tv_title);
        tvDis = findViewById(R.id.tvDis);
        tvTimeElapsed = findViewById(R.id.tv_time_elapsed);
        tvTimeTotal = findViewById(R.id.tv_time_total);
        seekBar = findViewById(R.id.seekbar);
        btnShuffle = findViewById(R.id.btn_shuffle);
        btnPrevious = findViewById(R.id.btn_previous);
        btnNext = findViewById(R.id.btn_next);
        btnRepeat = findViewById(R.id.btn_repeat);
        btn_list = findViewById(R.id.btn_list);
        llTitle = findViewById(R.id.llTitle);
        rvList = findViewById(R.id.rvList);
        etSearch = findViewById(R.id.etSearch);

        // dbHelper is created here, so the favorite checks in the selectedSurahMut observer depend
        // on getRefs having already run.
        dbHelper = new DatabaseHelper(this);
        // Toggles the favorite keyed by the file of surahModel, then refreshes the list so its
        // hearts match.
        ivLike.setOnClickListener(v -> {
            if (surahModel != null) {

                // Example: tapping while the surah is already a favorite removes it and shows the
                // unlike icon. A second tap adds it back with its title, description and type, and
                // shows the like icon.
                if (dbHelper.isFavorite(surahModel.file)) {
                    dbHelper.removeFavorite(surahModel.file);
                    ivLike.setImageResource(R.drawable.ic_unlike);
                    Toast.makeText(ListOnlineActivity.this, R.string.toast_favorite_remove, Toast.LENGTH_SHORT).show();
                } else {
                    dbHelper.addFavorite(surahModel.file, surahModel.title, surahModel.description, surahModel.type);
                    ivLike.setImageResource(R.drawable.ic_like);
                    Toast.makeText(ListOnlineActivity.this, R.string.toast_favorite_add, Toast.LENGTH_SHORT).show();
                }
                adapter.notifyDataSetChanged();
            }
        });

        // The button background marks the panel state: highlighted while the list is shown,
        // transparent once it has been hidden.
        btn_list.setOnClickListener(v -> {
            if (rvList.getVisibility() == View.VISIBLE) {
                hideViewFromTop(rvList);
                btn_list.setBackgroundColor(Color.TRANSPARENT);
            } else {
                showViewFromTop(rvList);
                btn_list.setBackgroundColor(Color.parseColor("#C0C0C0"));
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // onTextChanged runs after the edit is applied, so s holds the whole new text, not
                // just the changed part.
                filter(s.toString());

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        playPauseButton = findViewById(R.id.btn_toggle);
        // controls is static and reassigned on every getRefs call, so it always refers to the view
        // of the most recently created activity.
        controls = findViewById(R.id.controls);

        // The controls are always shown. The list slides in unless a player exists and is not
        // playing.
        if (App.mediaPlayer != null) {
            // Posted so the isPlaying check runs only after getRefs and onCreate have returned.
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (App.mediaPlayer.isPlaying()) {

                        showViewFromTop(rvList);
                        controls.setVisibility(View.VISIBLE);
                    } else {
                        controls.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {

            showViewFromTop(rvList);
            controls.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the animation resource again on every call and starts it on playPauseButton, which
     * replaces any rotation still running on that view.
     */
    private void startAnimation(int animResId) {
        Animation rotation = AnimationUtils.loadAnimation(this, animResId);
        playPauseButton.startAnimation(rotation);
    }

    /**
     * Case-insensitive substring match on titles, so empty text matches every item. An empty
     * result leaves the list showing what it showed before. Failures, such as a null adapter
     * before the service connects, are ignored.
     */
    private void filter(String text) {
        try {
            ArrayList<SurahItem> filteredList = new ArrayList<>();
            if (surahItemsAds != null && !surahItemsAds.isEmpty()) {
                for (SurahItem item : surahItemsAds) {
                    // Example: for a title "Abc - d - e" and search text "BC", both sides are
                    // lowercased, "bc" is found inside "abc - d - e", and the item is kept.
                    if (item.title.toLowerCase().contains(text.toLowerCase())) {
                        filteredList.add(item);
                    }
                }
                if (!filteredList.isEmpty()) {
                    adapter.filterList(filteredList);
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Slides the view down from one height above its place to its place over 500 ms.
     */
    private void showViewFromTop(View view) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The start offset is the view's current height, so a view not yet laid out moves
                // 0 pixels.
                ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", -view.getHeight(), 0f);
                animator.setDuration(500);
                // The view becomes visible as soon as the slide starts, unlike hideViewFromTop,
                // which changes visibility only when its slide ends.
                view.setVisibility(View.VISIBLE);
                animator.start();
            }
        });
    }

    /**
     * Slides the view up by its own height over 500 ms and sets it INVISIBLE only when the
     * animation ends. Until then it still reports VISIBLE, so a second tap on the list button
     * during the slide runs the hide branch again.
     */
    private void hideViewFromTop(View view) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The end offset is read once, when the slide starts. For example, a
                // 600-pixel-high list ends at translationY -600, exactly one height above its
                // place.
                ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", 0f, -view.getHeight());
                animator.setDuration(500);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // INVISIBLE keeps the view in the layout, so it still has a height when
                        // showViewFromTop later reads it for the start offset.
                        view.setVisibility(View.INVISIBLE);
                    }
                });
                animator.start();
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.player_menu, menu);
        return true;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch, and any id not listed, reaches the final return true, which marks the item
        // as handled.
        switch (item.getItemId()) {

            case R.id.item_shuffle:

                // A new dialog is built on every selection, and its radio buttons start from the
                // stored shuffle value.
                Dialog dialog = new Dialog(this);
                View v = getLayoutInflater().inflate(R.layout.dialog_shuffle, null, false);
                dialog.setContentView(v);
                RadioButton rb_on = v.findViewById(R.id.rb_on);
                RadioButton rb_off = v.findViewById(R.id.rb_off);
                if (storageUtils.getShuffle()) {
                    rb_on.setChecked(true);
                    rb_off.setChecked(false);
                } else {
                    rb_on.setChecked(false);
                    rb_off.setChecked(true);
                }
                // Only this listener refreshes the shuffle icon.
                rb_on.setOnCheckedChangeListener((compoundButton, b) -> {
                    storageUtils.setShuffle(b);
                    setShuffleResource();
                });
                // rb_off stores the inverse of its own checked state, so either button leaves the
                // same shuffle value.
                rb_off.setOnCheckedChangeListener((compoundButton, b) -> {
                    storageUtils.setShuffle(!b);
                });
                dialog.create();
                dialog.show();
                break;
            case R.id.item_repeat:

                // The repeat dialog opens with the stored mode selected. Picking another mode
                // stores it at once and updates the toolbar repeat icon.
                Dialog dialog2 = new Dialog(this);
                View v2 = getLayoutInflater().inflate(R.layout.dialog_repeat, null, false);
                dialog2.setContentView(v2);
                RadioGroup radioGroup = v2.findViewById(R.id.radio_group);
                // check runs before the change listener is attached, so setting the initial
                // selection does not write anything back to storage.
                radioGroup.check(getCheckedId());
                // Repeat codes are 1 = none, 2 = one, 3 = all. getCheckedId and setRepeatResource
                // use the same mapping.
                radioGroup.setOnCheckedChangeListener((radioGroup1, i) -> {
                    switch (i) {
                        case R.id.rb_none:
                            storageUtils.setRepeat(Consts.REPEAT_NONE);
                            break;
                        case R.id.rb_one:
                            storageUtils.setRepeat(Consts.REPEAT_ONE);
                            break;
                        case R.id.rb_all:
                            storageUtils.setRepeat(Consts.REPEAT_ALL);
                            break;
                    }
                    setRepeatResource();
                });
                dialog2.create();
                dialog2.show();
                break;
            case R.id.item_share:
                Utils.shareApp(this);
                break;
            case android.R.id.home:
                // The toolbar home button takes the same path as the back key, including hiding
                // the list while audio plays.
                onBackPressed();
                break;
            case R.id.item_about:
                Utils.launchAbout(this);
                break;
            case R.id.item_stop:
                // Pauses and rewinds to the start.
                if (isBound) {
                    serviceOnline.stopPlay();
                    serviceOnline.seekTo(0);
                }
                break;
            case R.id.item_settings:
                Utils.launchSettings(this);
                break;
        }
        return true;
    }

    private void setShuffleResource() {
        btnShuffle.setImageResource(storageUtils.getShuffle() ? R.drawable.ic_shuffle_enabled : R.drawable.ic_shuffle_disabled);
    }

    /**
     * Returns -1 for an unknown repeat code, and RadioGroup.check(-1) then clears the selection.
     */
    private int getCheckedId() {
        switch (storageUtils.getRepeat()) {
            case Consts.REPEAT_NONE:
                return R.id.rb_none;
            case Consts.REPEAT_ONE:
                return R.id.rb_one;
            case Consts.REPEAT_ALL:
                return R.id.rb_all;
        }
        return -1;
    }

    /**
     * Sets up the views and the buttons that call the service. Nothing here binds; onStart does.
     * That is why each button handler checks serviceOnline and isBound, since a tap can come
     * before the first connection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_offline);

        // No reference to the banner manager is kept after it is constructed.
        new BannerAdManager(this, findViewById(R.id.bannerId));

        // Starts empty so filter has a non-null source before mutablelist first emits.
        surahItemsAds = new ArrayList<>();

        // storageUtils must be set before setRepeatResource and setShuffleResource read it at the
        // end of onCreate, and before any shuffle or repeat tap.
        storageUtils = new StorageUtils(this);
        // getRefs runs before the listeners below because they use playPauseButton and the other
        // buttons it finds.
        getRefs();

        // stopPlay runs first and its failures are ignored. Moving to the previous surah happens
        // only while bound.
        btnPrevious.setOnClickListener(view -> {
            if (serviceOnline != null) {
                try {
                    serviceOnline.stopPlay();
                } catch (Exception exception) {

                }

                if (isBound) {
                    serviceOnline.previousSurah();
                }
            }
        });

        playPauseButton.setOnClickListener(view -> {

            // Snapshot of isPlay taken before stopPlay runs. If audio was playing, stopPlay alone
            // pauses it. If it was not, toggle starts it again, and only when bound.
            allow = isPlay;

            if (serviceOnline != null) {
                serviceOnline.stopPlay();

                if (isBound && !allow) {
                    serviceOnline.toggle();
                    allow = false;
                }
            }
        });

        // The current track is stopped before advancing. nextSurah is called only while bound.
        btnNext.setOnClickListener(view -> {
            if (serviceOnline != null) {

                serviceOnline.stopPlay();

                if (isBound) {
                    serviceOnline.nextSurah();
                }
            }
        });

        // Each tap flips the stored shuffle flag and then redraws the icon from the stored value.
        btnShuffle.setOnClickListener(view -> {
            if (storageUtils.getShuffle()) {
                storageUtils.setShuffle(false);
                setShuffleResource();
            } else {
                storageUtils.setShuffle(true);
                setShuffleResource();
            }
        });

        // Cycles 3 → 2 → 1 → 3 (all, one, none). Any other stored value is left unchanged, and
        // setRepeatResource then leaves the icon as it is.
        btnRepeat.setOnClickListener(view -> {
            if (storageUtils.getRepeat() == Consts.REPEAT_ALL) {
                storageUtils.setRepeat(Consts.REPEAT_ONE);
            } else if (storageUtils.getRepeat() == Consts.REPEAT_ONE) {
                storageUtils.setRepeat(Consts.REPEAT_NONE);
            } else if (storageUtils.getRepeat() == Consts.REPEAT_NONE) {
                storageUtils.setRepeat(Consts.REPEAT_ALL);
            }
            setRepeatResource();
        });
        // The icons are set once from storage here. After that, only the handlers and dialogs that
        // change the values update them.
        setRepeatResource();
        setShuffleResource();
    }

    private void setRepeatResource() {
        switch (storageUtils.getRepeat()) {
            case Consts.REPEAT_NONE:
                btnRepeat.setImageResource(R.drawable.ic_repeat_none);
                break;
            case Consts.REPEAT_ONE:
                btnRepeat.setImageResource(R.drawable.ic_repeat_one);
                break;
            case Consts.REPEAT_ALL:
                btnRepeat.setImageResource(R.drawable.ic_repeat_all);
                break;
        }
    }

    /**
     * Runs on every start, so each return to this screen starts and binds the service again, and
     * onServiceConnected attaches its observers again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The same explicit intent is used to start and to bind, so both reach the same
        // ServiceOnline component.
        Intent intent = new Intent(this, ServiceOnline.class);

        // On Android 8+ the service is started in the foreground, except on 13+ without the
        // notification permission, where a plain startService is used. In every branch the service
        // is started before it is bound, so it keeps running after onStop unbinds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // With no binder call in progress, checkCallingOrSelfPermission reports this app's
                // own grant of the notification permission.
                if (checkCallingOrSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {

                    ContextCompat.startForegroundService(this, intent);
                    bindService(intent, connection, Context.BIND_AUTO_CREATE);

                } else {

                    startService(intent);
                    bindService(intent, connection, Context.BIND_AUTO_CREATE);
                }
            } else {

                ContextCompat.startForegroundService(this, intent);
                bindService(intent, connection, Context.BIND_AUTO_CREATE);
            }
        } else {

            startService(intent);
            bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * make calls serviceOnline with no null check, so a selection relies on the service having
     * connected at least once before.
     */
    @Override
    public void onSurahSelected(SurahItem item) {
        Log.d("ServiceOnline", "onSurahSelected: ");

        // Without a network, only the internet dialog is shown. Otherwise the interstitial
        // callbacks run in two steps: make stops the current track, then end plays the new one if
        // the service is still bound. The controls are shown at once, without waiting for the ad.
        if (!Utils.checkNetworkConnectivity(this)) {

            Utils.showDialogInternet(this);

        } else {
            ApplovinUtils.ShowInterstitial(this, new ApplovinUtils.onrun() {
                @Override
                public void make() {
                    serviceOnline.stopPlay();
                }

                @Override
                public void end() {
                    if (isBound) {
                        serviceOnline.play(item);
                    }
                }
            });

            // controls is static and can only be null if getRefs has never run.
            if (controls != null) {
                controls.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSurahLongClicked(View v, SurahItem item) {
        // The long-clicked item is matched against the bundled playlist by both title and
        // description, and the first match wins. If nothing matches or the JSON fails to parse, no
        // menu appears.
        SurahItem item1 = null;
        try {
            // Look up the bundled playlist entry matching the long-clicked item
            List<SurahItem> items = new ArrayList<>();
            // The bundled playlist is read and parsed again on every long click; nothing is cached
            // between calls.
            JSONObject jsonObject = new JSONObject(loadJSONFromAsset("offline/playlist.json"));
            JSONArray jsonArray = jsonObject.getJSONArray("items");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject itemObject = jsonArray.getJSONObject(i);
                // Each JSON entry becomes a SurahItem through SurahItem.fromJson. Only its title
                // and description are compared below.
                SurahItem item2 = SurahItem.fromJson(itemObject);
                items.add(item2);
            }

            for (SurahItem itemm : items) {
                // equals compares exact strings, so any difference in case or spacing means no
                // match.
                if (itemm.title.equals(item.title) && itemm.description.equals(item.description)) {
                    item1 = itemm;
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (item1 != null) {
            nowDoThingsForItem(v, item1);
        }
    }

    /**
     * Reads the whole asset in one read sized by available(). Returns null if the asset cannot be
     * opened or read.
     */
    public String loadJSONFromAsset(String fileName) {
        String json = null;
        try {
            InputStream is = this.getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Shows a popup anchored at the long-clicked view. Every action uses the matching bundled
     * playlist entry, not the list item. The listener is set right after show, and because menu
     * taps are delivered later on the main thread, none are missed.
     */
    private void nowDoThingsForItem(View v, SurahItem item) {

        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.inflate(R.menu.surah_popup);
        popupMenu.show();
        // Returning false leaves the click unmarked as handled.
        popupMenu.setOnMenuItemClickListener(item1 -> {
            switch (item1.getItemId()) {
                case R.id.item_set_ring:
                    setAsRingtone(item, this);
                    break;
                case R.id.item_set_notif:
                    setAsNotification(item, this);
                    break;
                case R.id.item_set_alarm:
                    setAsAlarm(item, this);
                    break;
                case R.id.item_share:
                    share(item);
                    break;
                case R.id.item_track_info:
                    // Track info shows the title and description in a plain dialog without
                    // buttons.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(item.title);
                    builder.setMessage(item.description);
                    builder.create().show();
                    break;
            }
            return false;
        });

    }

    /**
     * Earlier share copies are deleted first; they have their own folder, apart from the copies
     * behind the default sounds. The selected asset from offline/ is then copied there and offered
     * through a share chooser. Any failure ends in the toast below.
     */
    private void share(SurahItem item) {
        try {
            // The share folder is listed by its path string. If listFiles returns null, the loop
            // throws, the catch logs it, and sharing goes on.
            File[] files = new File(String.valueOf(getExternalFilesDir("share"))).listFiles();
            for (File file : files) {
                file.delete();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // The copy keeps the asset's file name, so the shared file carries the same name as the
        // bundled one.
        File file1 = new File(getExternalFilesDir("share"), item.file);

        try {
            InputStream inputStream = this.getAssets().open("offline/" + item.file);
            OutputStream outputStream = new FileOutputStream(file1);

            // The asset is copied in 8192-byte chunks, and only length bytes are written each
            // time. Example: a 20000-byte asset takes reads of 8192, 8192 and 3616 bytes, then
            // read returns -1 and the loop ends.
            byte[] buffer = new byte[8192];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.close();
            inputStream.close();


            ShareCompat
                    .IntentBuilder.from(this)
                    .setStream(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file1))
                    .setType("audio/*")
                    .setChooserTitle("Share via...")
                    .startChooser();

        } catch (Exception e) {
            Toast.makeText(ListOnlineActivity.this, "This devices doesn't allow ringtone modifications", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * If permissions are missing, this only requests them and returns, so the user has to pick the
     * action again afterwards. The asset from offline/ is copied over any existing file of the
     * same name, and a failed copy stops before anything is set.
     */
    private void setAsRingtone(SurahItem item, Context context) {
        if (!PermissionManager.hasPermissions(context)) {
            PermissionManager.requestPermissions(context);
            return;
        }

        // Ringtone, notification and alarm copies all use this folder with the asset's name.
        // Setting the same surah for two uses therefore rewrites one file.
        File file1 = new File(context.getExternalFilesDir(null), item.file);

        try {
            InputStream inputStream = context.getAssets().open("offline/" + item.file);
            OutputStream outputStream = new FileOutputStream(file1);

            byte[] buffer = new byte[8192];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.close();
            inputStream.close();

        } catch (Exception e) {
            Toast.makeText(context, "This devices doesn't allow ringtone modifications", Toast.LENGTH_SHORT).show();
            return;
        }

        // Uri.fromFile produces a file: URI that points into this app's external files folder.
        Uri uri = Uri.fromFile(file1);
        // On Android 6+ the system default can only be changed with WRITE_SETTINGS. Without it,
        // the settings page is opened and nothing is set, so the user has to repeat the action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(context)) {
                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
                Toast.makeText(context, item.title + " Set as ringtone", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package: URI opens the write-settings page for this app specifically, rather
                // than the general list of apps.
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                context.startActivity(intent);
            }
        } else {
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
            Toast.makeText(context, item.title + " set as ringtone", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flow as setAsRingtone, but it sets the default notification sound.
     */
    private void setAsNotification(SurahItem item, Context context) {
        if (!PermissionManager.hasPermissions(context)) {
            PermissionManager.requestPermissions(context);
            return;
        }

        // For the same surah this writes to the same path as setAsRingtone and setAsAlarm.
        File file1 = new File(context.getExternalFilesDir(null), item.file);

        try {
            InputStream inputStream = context.getAssets().open("offline/" + item.file);
            OutputStream outputStream = new FileOutputStream(file1);

            byte[] buffer = new byte[8192];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.close();
            inputStream.close();

        } catch (Exception e) {
            Toast.makeText(context, "This devices doesn't allow ringtone modifications", Toast.LENGTH_SHORT).show();
            return;
        }

        Uri uri = Uri.fromFile(file1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(context)) {
                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, uri);
                Toast.makeText(context, item.title + " Set as ringtone", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                context.startActivity(intent);
            }
        } else {
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, uri);
            Toast.makeText(context, item.title + " set as ringtone", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flow as setAsRingtone, but it sets the default alarm sound.
     */
    private void setAsAlarm(SurahItem item, Context context) {


        if (!PermissionManager.hasPermissions(context)) {
            PermissionManager.requestPermissions(context);
            return;
        }

        File file1 = new File(context.getExternalFilesDir(null), item.file);

        try {
            InputStream inputStream = context.getAssets().open("offline/" + item.file);
            OutputStream outputStream = new FileOutputStream(file1);

            byte[] buffer = new byte[8192];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.close();
            inputStream.close();

        } catch (Exception e) {
            Toast.makeText(context, "This devices doesn't allow ringtone modifications", Toast.LENGTH_SHORT).show();
            return;
        }

        Uri uri = Uri.fromFile(file1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(context)) {
                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, uri);
                Toast.makeText(context, item.title + " Set as ringtone", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                context.startActivity(intent);
            }
        } else {
            // Below Android 6 no write-settings check runs, and the default alarm sound is set
            // straight away.
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, uri);
            Toast.makeText(context, item.title + " set as ringtone", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds only while bound. onStart binds again on the next start.
        if (isBound) {
            // After unbinding, the LiveData observers stay registered but receive nothing while
            // the activity is stopped. They are removed when the activity is destroyed.
            unbindService(connection);
        }
    }
}
