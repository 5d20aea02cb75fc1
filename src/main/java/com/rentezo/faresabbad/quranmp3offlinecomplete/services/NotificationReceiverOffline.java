/*
 * Receives notification control broadcasts and forwards them to the offline service held
 * statically by ListOfflineActivity. PLAY pauses or plays depending on the shared App.mediaPlayer,
 * PREVIOUS and NEXT step between surahs, and EXIT stops ServiceOffline. Each call to the service
 * is skipped while that static reference is null.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.rentezo.faresabbad.quranmp3offlinecomplete.App;
import com.rentezo.faresabbad.quranmp3offlinecomplete.Consts;
import com.rentezo.faresabbad.quranmp3offlinecomplete.activities.ListOfflineActivity;

import java.util.Objects;

public class NotificationReceiverOffline extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // requireNonNull throws NullPointerException for an intent with no action, so every
        // broadcast sent here must carry one.
        if (Objects.requireNonNull(intent.getAction()).equals(Consts.PLAY)) {
            // Pause is chosen only when a player exists and is playing; a null or idle player
            // takes the play path.
            if (App.mediaPlayer != null && App.mediaPlayer.isPlaying())
                pauseMusic();
            else
                playMusic();
        } else if (Objects.requireNonNull(intent.getAction()).equals(Consts.PREVIOUS) && ListOfflineActivity.serviceOffline != null) {
            ListOfflineActivity.serviceOffline.previousSurah();
        }
        // This is a separate if, not an else-if, but the actions are distinct strings, so at most
        // one of PLAY, PREVIOUS and NEXT matches.
        if (Objects.requireNonNull(intent.getAction()).equals(Consts.NEXT) && ListOfflineActivity.serviceOffline != null) {
            ListOfflineActivity.serviceOffline.nextSurah();
        }
        // The earlier requireNonNull has already thrown for a null action, so this log always
        // receives a non-null message.
        Log.d("AdsManager", intent.getAction());
        // EXIT stops the service through the context even when serviceOffline is null.
        if (Objects.requireNonNull(intent.getAction()).equals(Consts.EXIT)) {
            context.stopService(new Intent(context, ServiceOffline.class));
        }

    }

    private void playMusic() {
        if (ListOfflineActivity.serviceOffline != null) {
            ListOfflineActivity.serviceOffline.stopPlay();
            ListOfflineActivity.serviceOffline.toggle();
            Log.d("AdsManager", "Play");
        }
    }

    private void pauseMusic() {
        if (ListOfflineActivity.serviceOffline != null) {
            ListOfflineActivity.serviceOffline.stopPlay();
            Log.d("AdsManager", "Stop");

        }
    }
}
