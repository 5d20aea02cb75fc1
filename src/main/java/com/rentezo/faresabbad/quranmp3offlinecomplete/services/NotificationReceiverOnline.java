/*
 * Receives notification control broadcasts and forwards them to the online service held statically
 * by ListOnlineActivity. PLAY pauses or plays depending on the shared App.mediaPlayer, while
 * PREVIOUS and NEXT step between surahs. Only these three actions lead to any work; any other
 * action passes the null check and does nothing.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.rentezo.faresabbad.quranmp3offlinecomplete.App;
import com.rentezo.faresabbad.quranmp3offlinecomplete.Consts;
import com.rentezo.faresabbad.quranmp3offlinecomplete.activities.ListOnlineActivity;

import java.util.Objects;

public class NotificationReceiverOnline extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without an action throws NullPointerException here.
        if (Objects.requireNonNull(intent.getAction()).equals(Consts.PLAY)) {
            // Playing state is read from App.mediaPlayer rather than from serviceOnline, so a null
            // or stopped player falls through to playMusic.
            if (App.mediaPlayer != null && App.mediaPlayer.isPlaying())
                pauseMusic();
            else
                playMusic();
        } else if (Objects.requireNonNull(intent.getAction()).equals(Consts.PREVIOUS) && ListOnlineActivity.serviceOnline != null) {
            ListOnlineActivity.serviceOnline.previousSurah();
        }
        if (Objects.requireNonNull(intent.getAction()).equals(Consts.NEXT) && ListOnlineActivity.serviceOnline != null) {
            ListOnlineActivity.serviceOnline.nextSurah();
        }
    }

    private void playMusic() {
        // Both helpers do nothing while the activity's static service reference is null.
        if (ListOnlineActivity.serviceOnline != null) {
            ListOnlineActivity.serviceOnline.stopPlay();
            ListOnlineActivity.serviceOnline.toggle();
            Log.d("AdsManager", "Play");
        }
    }

    private void pauseMusic() {
        if (ListOnlineActivity.serviceOnline != null) {
            ListOnlineActivity.serviceOnline.stopPlay();
            Log.d("AdsManager", "Stop");

        }
    }
}
