/*
 * Runs the offline surah player: a searchable list above the playback controls, the current title
 * and description, a favorite toggle and a seek bar. onCreate looks up views and wires the
 * buttons, onStart starts and binds ServiceOffline, and onServiceConnected registers LiveData
 * observers. Those observers rebuild the adapter, fill the title and keep the play icon, times and
 * seek bar current. Playback commands go through the static serviceOffline, most of them only
 * while isBound is true. Shuffle and repeat live in StorageUtils and are changed by buttons or
 * menu dialogs. A long press copies the surah's asset into app storage to set it as a system sound
 * or to share it.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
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
import androidx.lifecycle.Observer;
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
import com.rentezo.faresabbad.quranmp3offlinecomplete.services.ServiceOffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Player screen for the offline surahs. It binds to ServiceOffline between onStart and onStop,
 * keeps the bound service in the static ListOfflineActivity.serviceOffline, and updates the UI
 * only from the service's static LiveData.
 */
public class ListOfflineActivity extends AppCompatActivity implements CallbackSurah {
    /**
     * Static so it can be reached without this instance. getRefs reassigns it on every onCreate,
     * so it points at the controls of the most recently created player.
     */
    public static LinearLayout controls;
    /**
     * Assigned in onServiceConnected and never cleared here, so after onStop it still holds the
     * last bound service; it is null only before the first connection in the process.
     */
    public static ServiceOffline serviceOffline;
    /**
     * Rebuilt by the list observer on every emission and null before the first one, which is why
     * filter returns early and the playWhenReady observer wraps its cast.
     */
    SurahAdapter adapter;
    RecyclerView recyclerView;
    ArrayList<SurahItem> surahItemsAds;
    TextView tvTitle;
    TextView tvTimeElapsed;
    TextView tvTimeTotal;
    SeekBar seekBar;
    ImageView btnNext, btnPrevious, btnShuffle, btnRepeat, btn_list;
    EditText etSearch;
    ImageView ivLike;
    private DatabaseHelper dbHelper;
    /**
     * The surah the title and like icon describe; both the list observer and the selectedSurahMut
     * observer set it, so it follows whichever emitted last.
     */
    SurahItem surahModel;
    RelativeLayout rvList;
    LinearLayout llTitle;
    /**
     * Set from isPlay on every play/pause tap and read a few lines later in the same listener.
     */
    boolean allow = false;
    /**
     * Reads and writes the stored shuffle flag and repeat code; created in onCreate before any
     * listener or icon update uses it.
     */
    StorageUtils storageUtils;
    private ImageView playPauseButton;
    TextView tvDis;
    /**
     * Mirrors the last playWhenReady value from the service. The play/pause button reads it to
     * decide whether toggle() is called.
     */
    boolean isPlay = false;

    /**
     * Reloads the animation from resources on each call and runs it on playPauseButton; the
     * playWhenReady observer passes rotate_backward when playing and rotate_forward when paused.
     */
    private void startAnimation(int animationResId) {
        Animation animation = AnimationUtils.loadAnimation(this, animationResId);
        playPauseButton.startAnimation(animation);
    }

    /**
     * Must run after setContentView. Besides looking up views, it wires the like, search and list
     * buttons and sets whether the list starts shown or hidden.
     */
    void getRefs() {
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
        ivLike = findViewById(R.id.ivLike);
        llTitle = findViewById(R.id.llTitle);
        rvList = findViewById(R.id.rvList);
        etSearch = findViewById(R.id.etSearch);
        // One DatabaseHelper per activity; the like button and all observers query favorites
        // through it.
        dbHelper = new DatabaseHelper(this);
        playPauseButton = findViewById(R.id.btn_toggle);
        controls = findViewById(R.id.controls);

        // Favorites are keyed by surahModel.file. Until an observer has set surahModel, tapping
        // does nothing.
        ivLike.setOnClickListener(view -> {
            if (surahModel != null) {
                // isFavorite chooses between remove and add, so a second tap undoes the first; the
                // icon is set right here because no observer reacts to favorite changes.
                if (dbHelper.isFavorite(surahModel.file)) {
                    dbHelper.removeFavorite(surahModel.file);
                    ivLike.setImageResource(R.drawable.ic_unlike);
                    Toast.makeText(this, R.string.toast_favorite_remove, Toast.LENGTH_SHORT).show();
                } else {
                    dbHelper.addFavorite(surahModel.file, surahModel.title, surahModel.description, surahModel.type);
                    ivLike.setImageResource(R.drawable.ic_like);
                    Toast.makeText(this, R.string.toast_favorite_add, Toast.LENGTH_SHORT).show();
                }
                // The whole list rebinds after the change, not just the current row.
                adapter.notifyDataSetChanged();
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                System.out.println(s);
                // Exceptions from filtering are swallowed so typing in the search box never ends
                // the activity.
                try {
                    filter(s.toString());
                } catch (Exception ignore) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // If a player already exists, the list slides away and only the controls stay. Both
        // isPlaying branches do the same thing.
        if (App.mediaPlayer != null) {

            // The post puts the check behind the work the main thread is doing now, so it runs
            // after onCreate returns, when the list may already be measured and the slide can
            // cover its height.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (App.mediaPlayer.isPlaying()) {
                                    hideViewFromTop(rvList);
                                    controls.setVisibility(View.VISIBLE);
                                } else {
                                    hideViewFromTop(rvList);
                                    controls.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception ignore) {

                            }
                        }
                    });

                }
            });
        } else {
            // On the UI thread runOnUiThread runs at once. Before the first layout getHeight() is
            // 0, so the slide covers 0 px and only the visibility change shows.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showViewFromTop(rvList);
                    controls.setVisibility(View.VISIBLE);
                }
            });
        }

        btn_list.setOnClickListener(view -> {
            // hideViewFromTop sets INVISIBLE only when its 500 ms animation ends. A second tap
            // inside that window still sees VISIBLE and runs another hide.
            if (rvList.getVisibility() == View.VISIBLE) {
                hideViewFromTop(rvList);
                // The button is grey while the list shows and transparent while it is hidden;
                // getRefs never sets its starting color, so that comes from the layout.
                btn_list.setBackgroundColor(Color.TRANSPARENT);
            } else {
                showViewFromTop(rvList);
                btn_list.setBackgroundColor(Color.parseColor("#C0C0C0"));
            }
        });
    }

    /**
     * Case-insensitive substring match on the title over surahItemsAds. Null items and null titles
     * are skipped. An empty query matches every item, because contains("") is true.
     */
    private void filter(String text) {
        // Before the first list emission the adapter is null, so typing does nothing yet.
        if (surahItemsAds == null || adapter == null) return;

        ArrayList<SurahItem> filteredList = new ArrayList<>();
        for (SurahItem item : surahItemsAds) {
            if (item == null || item.title == null) continue;
            // Both sides use toLowerCase with the default locale, so the query "fat" matches a
            // title containing "Fat".
            if (item.title.toLowerCase().contains(text.toLowerCase())) {
                filteredList.add(item);
            }
        }

        // When nothing matches, the adapter keeps showing its previous list instead of going
        // empty.
        if (!filteredList.isEmpty()) {
            adapter.filterList(filteredList);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Pairs with the bindService in onStart. The started service keeps running after this unbind.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (isBound) {
            unbindService(connection);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The service is started before it is bound, so it outlives the binding. Binding alone
        // would let it stop once the activity unbinds.
        Intent intent = new Intent(this, ServiceOffline.class);
        // Three routes: API 33+ depends on POST_NOTIFICATIONS, API 26 to 32 always uses a
        // foreground start, and older versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Without the notification permission the service is started as a plain service
                if (checkCallingOrSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                    // With the permission granted on API 33+, the start is the same foreground one
                    // used on API 26 to 32.
                    ContextCompat.startForegroundService(this, intent);
                    bindService(intent, connection, Context.BIND_AUTO_CREATE);
                } else {
                    startService(intent);
                    bindService(intent, connection, Context.BIND_AUTO_CREATE);
                }
            } else {
                // On API 26 to 32, startForegroundService obliges the service to call
                // startForeground soon after, or the platform stops it.
                ContextCompat.startForegroundService(this, intent);
                bindService(intent, connection, Context.BIND_AUTO_CREATE);
            }
        } else {
            // Before API 26 there are no background start limits, so a plain start is enough.
            startService(intent);
            bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Slides the view down from one height above its place to 0. It is made VISIBLE before the
     * animation starts so the slide is seen.
     */
    private void showViewFromTop(final View v) {
        // E.g. a 300 px tall list animates translationY from -300 to 0 over 500 ms.
        ObjectAnimator anim = ObjectAnimator.ofFloat(v, "translationY", -v.getHeight(), 0);
        anim.setDuration(500);
        v.setVisibility(View.VISIBLE);
        anim.start();
    }

    /**
     * Slides the view up by its own height. It becomes INVISIBLE, which keeps its layout space,
     * only when the animation ends.
     */
    private void hideViewFromTop(final View v) {
        // E.g. a 300 px tall list goes from 0 to -300, so it ends just above its own place.
        ObjectAnimator anim = ObjectAnimator.ofFloat(v, "translationY", 0, -v.getHeight());
        anim.setDuration(500);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                v.setVisibility(View.INVISIBLE);
            }
        });
        anim.start();
    }

    @Override
    public void onBackPressed() {
        // nameOfButtonClick must not be null here. Only the FAVORITE entry gets the default back
        // handling; every other entry just finishes.
        if (App.getInstance().nameOfButtonClick.equals(Utils.FAVORITE)) {
            super.onBackPressed();
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true is what makes the options menu show.
        getMenuInflater().inflate(R.menu.player_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_settings:
                Utils.launchSettings(this);
                break;
            case R.id.item_about:
                Utils.launchAbout(this);
                break;
            case R.id.item_share:
                Utils.shareApp(this);
                break;
            case R.id.item_shuffle: {
                // A fresh dialog each time, so the checked button comes from storage rather than
                // from an earlier dialog.
                Dialog dialog = new Dialog(this);
                View dialogShuffle;
                dialogShuffle = getLayoutInflater().inflate(R.layout.dialog_shuffle, null, false);
                dialog.setContentView(dialogShuffle);
                RadioButton btnOn = dialogShuffle.findViewById(R.id.rb_on);
                RadioButton btnOff = dialogShuffle.findViewById(R.id.rb_off);
                // The radio buttons start from the stored value. Checking On stores true and
                // checking Off stores false, so both listeners agree on the value.
                if (storageUtils.getShuffle()) {
                    // setChecked runs before the listeners are attached, so seeding the buttons
                    // does not write the setting back.
                    btnOn.setChecked(true);
                    btnOff.setChecked(false);
                } else {
                    btnOn.setChecked(false);
                    btnOff.setChecked(true);
                }
                btnOn.setOnCheckedChangeListener((arg0, isChecked) -> {
                    storageUtils.setShuffle(isChecked);
                    setShuffleResource();
                });
                btnOff.setOnCheckedChangeListener((arg0, isChecked) -> storageUtils.setShuffle(!isChecked));
                dialog.create();
                dialog.show();
                break;
            }
            // Repeat codes used throughout: 1 = none, 2 = one, 3 = all.
            case R.id.item_repeat: {
                // Built like the shuffle dialog, but around a RadioGroup, which keeps exactly one
                // repeat option checked.
                Dialog dialog = new Dialog(this);
                View dialogRepeat;
                dialogRepeat = getLayoutInflater().inflate(R.layout.dialog_repeat, null, false);
                dialog.setContentView(dialogRepeat);
                RadioGroup radioGroup = dialogRepeat.findViewById(R.id.radio_group);
                // getCheckedId gives -1 for a stored value outside 1..3. RadioGroup.check(-1) then
                // clears the selection.
                radioGroup.check(getCheckedId());
                // Each id maps to its repeat code; an id outside the three cases stores nothing,
                // yet the icon is still refreshed from storage.
                radioGroup.setOnCheckedChangeListener((radioGroup1, i) -> {
                    switch (i) {
                        case R.id.rb_all:
                            storageUtils.setRepeat(Consts.REPEAT_ALL);
                            break;
                        case R.id.rb_none:
                            storageUtils.setRepeat(Consts.REPEAT_NONE);
                            break;
                        case R.id.rb_one:
                            storageUtils.setRepeat(Consts.REPEAT_ONE);
                            break;
                    }
                    setRepeatResource();
                });
                dialog.create();
                dialog.show();
                break;
            }
            case R.id.item_stop:
                // When not bound, the tap does nothing.
                if (isBound) {
                    ListOfflineActivity.serviceOffline.stopPlay();
                    // seekTo(0) follows stopPlay so the position is back at the start.
                    ListOfflineActivity.serviceOffline.seekTo(0);
                }
                break;
            // The toolbar's up arrow takes the same path as the back key.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Every item, including ids not listed above, is reported as handled.
        return true;
    }

    /**
     * The icon follows the stored flag, not the button's last look; called after every change and
     * once at the end of onCreate.
     */
    private void setShuffleResource() {
        btnShuffle.setImageResource(storageUtils.getShuffle() ? R.drawable.ic_shuffle_enabled : R.drawable.ic_shuffle_disabled);
    }

    /**
     * Maps the repeat code to its radio button id, the reverse of the repeat dialog's listener.
     * Any other code maps to -1.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before getRefs looks up any view.
        setContentView(R.layout.activity_player_offline);
        // The banner is attached to the bannerId frame as soon as the layout is set.
        new BannerAdManager(this, findViewById(R.id.bannerId));

        // Starts empty until the list observer sets it to the service's list. filter and every
        // adapter built there use it.
        surahItemsAds = new ArrayList<>();
        // storageUtils must exist before setRepeatResource and setShuffleResource run at the end
        // of onCreate.
        storageUtils = new StorageUtils(this);
        // getRefs also chooses the list's starting visibility from whether App.mediaPlayer exists.
        getRefs();
        // serviceOffline is static, so this can act on a service from an earlier binding even
        // before this activity connects; previousSurah still waits for isBound.
        btnPrevious.setOnClickListener(view -> {
            if (ListOfflineActivity.serviceOffline != null) {
                // Playback is stopped first. previousSurah runs only while bound.
                ListOfflineActivity.serviceOffline.stopPlay();
                if (isBound) {
                    ListOfflineActivity.serviceOffline.previousSurah();
                }
            }
        });
        playPauseButton.setOnClickListener(view -> {
            if (ListOfflineActivity.serviceOffline != null) {

                // Worked cases: isPlay true gives allow true, so only stopPlay() runs. isPlay
                // false gives stopPlay() and then toggle().
                if (isPlay) {
                    allow = true;
                } else {
                    allow = false;
                }
                if (ListOfflineActivity.serviceOffline != null) {
                    ListOfflineActivity.serviceOffline.stopPlay();
                }
                if (isBound && allow == false) {
                    ListOfflineActivity.serviceOffline.toggle();
                    allow = false;
                }


            }
        });
        btnNext.setOnClickListener(view -> {
            if (ListOfflineActivity.serviceOffline != null) {
                ListOfflineActivity.serviceOffline.stopPlay();
                if (isBound) {
                    ListOfflineActivity.serviceOffline.nextSurah();
                }
            }
        });
        // Flips the stored flag; setShuffleResource then reads it back for the icon.
        btnShuffle.setOnClickListener(view -> {
            if (storageUtils.getShuffle()) {

                storageUtils.setShuffle(false);
                setShuffleResource();

            } else {
                storageUtils.setShuffle(true);
                setShuffleResource();
            }
        });
        btnRepeat.setOnClickListener(view -> {
            // Cycles all (3), one (2), none (1), all (3). A stored value outside 1..3 is left
            // unchanged.
            if (storageUtils.getRepeat() == Consts.REPEAT_ALL) {
                storageUtils.setRepeat(Consts.REPEAT_ONE);
            } else if (storageUtils.getRepeat() == Consts.REPEAT_ONE) {
                storageUtils.setRepeat(Consts.REPEAT_NONE);
            } else if (storageUtils.getRepeat() == Consts.REPEAT_NONE) {
                storageUtils.setRepeat(Consts.REPEAT_ALL);
            }
            setRepeatResource();
        });
        // No listener fires during onCreate, so both icons are set here from the stored values.
        setRepeatResource();
        setShuffleResource();
    }

    /**
     * A code outside 1..3 leaves the icon as the layout set it or as it was last changed.
     */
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

    @Override
    public void onSurahSelected(final SurahItem item) {
        Log.d("ServiceOffline", "onSurahSelected: ");
        // stopPlay runs in the make callback and play(item) runs in end, only while bound.
        ApplovinUtils.ShowInterstitial(this, new ApplovinUtils.onrun() {
            @Override
            public void make() {
                ListOfflineActivity.serviceOffline.stopPlay();
            }

            @Override
            public void end() {
                if (isBound) {
                    ListOfflineActivity.serviceOffline.play(item);
                }
            }
        });
        // The controls are shown right away, without waiting for either callback.
        if (controls != null) {
            controls.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Observers are registered with this activity as lifecycle owner. LiveData therefore delivers
     * only while the activity is started and drops them when it is destroyed.
     */
    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // isBound turns true before any observer is registered, so the first emissions,
            // delivered as soon as the observers are active, already see it.
            isBound = true;
            // The binder is cast to ServiceOffline.MyBinder, which holds for a service bound in
            // this process, and getService returns the instance itself.
            ListOfflineActivity.serviceOffline = ((ServiceOffline.MyBinder) iBinder).getService();
            // LiveData hands its current list to a new observer once this activity is started, so
            // the screen fills right after binding.
            ServiceOffline.mutablelist.observe(ListOfflineActivity.this, surahItems -> {
                surahItemsAds = surahItems;
                if (!surahItems.isEmpty()) {
                    // A negative selectedPosition means no selection, so the first item is shown.
                    if (ServiceOffline.selectedPosition >= 0) {
                        // selectedPosition must be below the list size here, or get throws.
                        surahModel = surahItems.get(ServiceOffline.selectedPosition);

                        String title = surahItems.get(ServiceOffline.selectedPosition).title;
                        // Titles must hold at least two " - " separators. "A - B - C" shows as
                        // "A\nB\nC", and "A - B - C - D" also shows only A, B and C. Fewer parts
                        // make titleParts[1] or [2] throw.
                        String[] titleParts = title.split(" - ");
                        String reciterType = titleParts[0] == null ? "" : titleParts[0];
                        String reciterName = titleParts[1] == null ? "" : titleParts[1];
                        String language = titleParts[2] == null ? "" : titleParts[2];

                        tvTitle.setText(reciterType + "\n" + reciterName + "\n" + language);

                        // A TextView only scrolls a marquee while it is selected or focused.
                        tvTitle.setSelected(true);
                        tvDis.setText(surahItems.get(ServiceOffline.selectedPosition).description);
                        tvDis.setSelected(true);
                    } else {
                        // With no selection, item 0 fills the title and description and becomes
                        // surahModel, so the like button acts on it.
                        surahModel = surahItems.get(0);
                        String title = surahItems.get(0).title;
                        String[] titleParts = title.split(" - ");
                        String reciterType = titleParts[0] == null ? "" : titleParts[0];
                        String reciterName = titleParts[1] == null ? "" : titleParts[1];
                        String language = titleParts[2] == null ? "" : titleParts[2];

                        tvTitle.setText(reciterType + "\n" + reciterName + "\n" + language);
                        tvTitle.setSelected(true);
                        tvDis.setText(surahItems.get(0).description);
                        tvDis.setSelected(true);
                    }
                }
                // The adapter and layout manager are rebuilt from every emitted list, so filter and
                // the like button always reach the newest adapter.
                adapter = new SurahAdapter(ListOfflineActivity.this, surahItemsAds, ListOfflineActivity.this);
                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(new LinearLayoutManager(ListOfflineActivity.this));
                // The like icon follows the favorite state of whichever surah is now current.
                if (surahModel != null) {
                    if (dbHelper.isFavorite(surahModel.file)) {
                        ivLike.setImageResource(R.drawable.ic_like);
                    } else {
                        ivLike.setImageResource(R.drawable.ic_unlike);
                    }
                }
            });
            // Emits the selected item itself rather than a position, so no index lookup is needed.
            // The title is split the same way as above.
            ServiceOffline.selectedSurahMut.observe(ListOfflineActivity.this, new Observer<SurahItem>() {
                @Override
                public void onChanged(SurahItem surahItem) {
                    Log.d("ServiceOffline", "onServiceConnected: calling onItemSelectedOfAdapter");
                    // Replaces whatever item the list observer chose, so the like button now acts
                    // on this one.
                    surahModel = surahItem;
                    String title = surahItem.title;
                    String[] titleParts = title.split(" - ");
                    String reciterType = titleParts[0] == null ? "" : titleParts[0];
                    String reciterName = titleParts[1] == null ? "" : titleParts[1];
                    String language = titleParts[2] == null ? "" : titleParts[2];

                    tvTitle.setText(reciterType + "\n" + reciterName + "\n" + language);
                    tvTitle.setSelected(true);
                    tvDis.setText(surahItem.description);
                    tvDis.setSelected(true);
                    // Before the first list emission getAdapter is null and the call is skipped;
                    // an adapter built later learns of this item only if selectedSurahMut emits
                    // again.
                    if (recyclerView.getAdapter() != null) ((SurahAdapter) recyclerView.getAdapter()).onItemSelected(surahItem);
                    if (surahModel != null) {
                        // The like icon is refreshed here too, so it matches the newly selected
                        // surah.
                        if (dbHelper.isFavorite(surahModel.file)) {
                            ivLike.setImageResource(R.drawable.ic_like);
                        } else {
                            ivLike.setImageResource(R.drawable.ic_unlike);
                        }
                    }
                }
            });

            // The icon change and rotation play on every emission, including the current value
            // delivered right after registration.
            ServiceOffline.playWhenReady.observe(ListOfflineActivity.this, new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean playWhenReadyValue) {
                    // isPlay is updated here so the play/pause button acts on the latest state.
                    if (playWhenReadyValue) {
                        playPauseButton.setImageResource(R.drawable.ic_state_playing);
                        startAnimation(R.anim.rotate_backward);
                        isPlay = true;
                    } else {
                        playPauseButton.setImageResource(R.drawable.ic_state_paused);
                        startAnimation(R.anim.rotate_forward);
                        isPlay = false;
                    }
                    // The adapter is null until the list observer has run once. The cast is
                    // wrapped so an early emission only updates the button.
                    try {
                        ((SurahAdapter) recyclerView.getAdapter()).setPlayWhenReady(playWhenReadyValue);
                    } catch (Exception ignored) {

                    }
                }
            });

            ServiceOffline.timeTotal.observe(ListOfflineActivity.this, new Observer<Integer>() {
                @Override
                public void onChanged(Integer integer) {
                    // The seek bar's range is the total time. Elapsed time and seekTo use the same
                    // unit.
                    seekBar.setMax(integer);
                    // Utils.format reads the value as milliseconds, so 245000 shows as "04:05".
                    tvTimeTotal.setText(Utils.format(integer));
                }
            });
            ServiceOffline.timeElapsed.observe(ListOfflineActivity.this, new Observer<Integer>() {
                @Override
                public void onChanged(Integer integer) {
                    tvTimeElapsed.setText(Utils.format(integer));
                    seekBar.setProgress(integer);
                }
            });
            // Registered only on connection, so drags before the first bind never seek.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek. Progress set by the timeElapsed observer has fromUser
                    // false, so it is never sent back to the service.
                    if (fromUser && isBound) {
                        ListOfflineActivity.serviceOffline.seekTo(progress);
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The platform calls this when the connection to the service is lost, not on
            // unbindService.
            isBound = false;
        }
    };

    /**
     * True between connect and disconnect. It guards the calls made through
     * ListOfflineActivity.serviceOffline.
     */
    boolean isBound;

    /**
     * Sets the surah as the default alarm sound. When the permission is missing it only requests
     * it and returns, so the user must choose the action again.
     */
    private void setAsAlarm(SurahItem item, Context mContext) {
        if (!PermissionManager.hasPermissions(mContext)) {
            PermissionManager.requestPermissions(mContext);
            return;
        }

        // The copy sits in the app's external files root under item.file; FileOutputStream
        // truncates an existing file, and the notification and ringtone setters write the same
        // path, so repeated actions overwrite one copy.
        File ringTone = new File(mContext.getExternalFilesDir(null), item.file);

        try {
            // item.file names a file inside the offline assets folder; a missing asset throws and
            // ends in the toast below.
            InputStream inputStream = mContext.getAssets().open("offline/" + item.file);
            OutputStream outputStream = new FileOutputStream(ringTone);
            // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.close();
            inputStream.close();
        } catch (Exception ignore) {
            Toast.makeText(mContext, "This devices doesn't allow ringtone modifications", Toast.LENGTH_SHORT).show();
            return;
        }

        Uri uri = Uri.fromFile(ringTone);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23+ the default sound changes only with WRITE_SETTINGS granted. Otherwise the
            // settings screen opens and nothing is set until the action is repeated.
            if (Settings.System.canWrite(mContext)) {
                RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_ALARM, uri);
                Toast.makeText(mContext, item.title + " Set as ringtone", Toast.LENGTH_SHORT).show();
            } else {
                // The package: data URI opens the write-settings page for this app alone.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                mContext.startActivity(intent);
            }
        } else {
            RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_ALARM, uri);
            Toast.makeText(mContext, item.title + " set as ringtone", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same steps as setAsAlarm, for the default notification sound.
     */
    private void setAsNotification(SurahItem item, Context mContext) {
        if (!PermissionManager.hasPermissions(mContext)) {
            PermissionManager.requestPermissions(mContext);
            return;
        }
        File ringTone = new File(mContext.getExternalFilesDir(null), item.file);

        try {
            InputStream inputStream = mContext.getAssets().open("offline/" + item.file);
            OutputStream outputStream = new FileOutputStream(ringTone);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.close();
            inputStream.close();
        } catch (Exception ignore) {
            Toast.makeText(mContext, "This devices doesn't allow ringtone modifications", Toast.LENGTH_SHORT).show();
            return;
        }

        Uri uri = Uri.fromFile(ringTone);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(mContext)) {
                // TYPE_NOTIFICATION selects the default notification sound; the toast text is the
                // same one the ringtone setter uses.
                RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION, uri);
                Toast.makeText(mContext, item.title + " Set as ringtone", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                mContext.startActivity(intent);
            }
        } else {
            RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION, uri);
            Toast.makeText(mContext, item.title + " set as ringtone", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same steps as setAsAlarm, for the default ringtone.
     */
    private void setAsRingtone(SurahItem item, Context mContext) {
        if (!PermissionManager.hasPermissions(mContext)) {
            PermissionManager.requestPermissions(mContext);
            return;
        }
        File ringTone = new File(mContext.getExternalFilesDir(null), item.file);

        try {
            InputStream inputStream = mContext.getAssets().open("offline/" + item.file);
            OutputStream outputStream = new FileOutputStream(ringTone);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.close();
            inputStream.close();
        } catch (Exception ignore) {
            Toast.makeText(mContext, "This devices doesn't allow ringtone modifications", Toast.LENGTH_SHORT).show();
            return;
        }

        Uri uri = Uri.fromFile(ringTone);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(mContext)) {
                // TYPE_RINGTONE selects the default incoming-call sound.
                RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE, uri);
                Toast.makeText(mContext, item.title + " Set as ringtone", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                mContext.startActivity(intent);
            }
        } else {
            RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE, uri);
            Toast.makeText(mContext, item.title + " set as ringtone", Toast.LENGTH_SHORT).show();
        }
    }

    private void share(final SurahItem item) {
        try {
            // Earlier share copies are deleted first. They have their own folder, so the copies
            // behind a default ringtone, notification or alarm sound stay. listFiles returns null
            // when the dir is missing, and the catch absorbs the resulting exception.
            File dir = new File(this.getExternalFilesDir("share") + "");
            File[] files = dir.listFiles();
            for (File file : files) {
                file.delete();
            }

        } catch (Exception n) {
            n.printStackTrace();
        }

        // getExternalFilesDir creates the share folder when it is missing, and the copy keeps the
        // asset's file name.
        File ringTone = new File(this.getExternalFilesDir("share"), item.file);

        try {
            InputStream inputStream = this.getAssets().open("offline/" + item.file);
            OutputStream outputStream = new FileOutputStream(ringTone);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.close();
            inputStream.close();
            ShareCompat.IntentBuilder.from(this).setStream(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", ringTone)).setType("audio/*").setChooserTitle("Share via...").startChooser();
        } catch (Exception ignore) {
            Toast.makeText(this, "This devices doesn't allow ringtone modifications", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSurahLongClicked(View v, SurahItem item) {
        // The click listener is attached after show(). Item clicks can only come later, so none
        // are lost.
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.inflate(R.menu.surah_popup);
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Every action acts on the item captured from the long press, not on surahModel.
                switch (menuItem.getItemId()) {
                    case R.id.item_set_ring:
                        setAsRingtone(item, ListOfflineActivity.this);
                        break;
                    case R.id.item_set_notif:
                        setAsNotification(item, ListOfflineActivity.this);
                        break;
                    case R.id.item_set_alarm:
                        setAsAlarm(item, ListOfflineActivity.this);
                        break;
                    case R.id.item_share:
                        share(item);
                        break;
                    case R.id.item_track_info:
                        // A framework dialog with no buttons, showing the item's title as the
                        // heading and its description as the message.
                        AlertDialog.Builder builder = new AlertDialog.Builder(ListOfflineActivity.this);
                        builder.setTitle(item.title);
                        builder.setMessage(item.description);
                        builder.create().show();
                        break;
                }
                // false is returned for every item, handled or not.
                return false;
            }
        });
    }
}
