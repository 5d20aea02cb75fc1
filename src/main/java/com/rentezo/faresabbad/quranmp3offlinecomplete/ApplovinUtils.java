/*
 * Shows interstitials through IntertestialAdManager and keeps the shared App.mediaPlayer silent
 * while they are on screen. The two-argument overload hands the manager a wrapper onrun whose make
 * pauses the player and whose end restarts it only if this wrapper paused it, then runs the
 * caller's end on the UI thread. The caller's make is not forwarded. When make and end fire is
 * decided inside IntertestialAdManager.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.rentezo.faresabbad.quranmp3offlinecomplete.ads.IntertestialAdManager;

public class ApplovinUtils {

    public static int AdCounter = 0;

    /**
     * Shows the interstitial without touching the player or calling back.
     */
    public static void ShowInterstitial(Activity activity) {
        IntertestialAdManager.ShowIntertestialAd(activity);
    }

    /**
     * In the wrapper below, make runs the pause logic and end runs the resume logic and then the
     * caller's end.
     */
    public interface onrun {
        void make();

        void end();
    }

    public static void ShowInterstitial(Activity activity, onrun run) {
        Log.d("Inter", "to show");
        IntertestialAdManager.ShowIntertestialAd(activity, new onrun() {
            // Per-wrapper flag so end restarts only playback this wrapper stopped.
            boolean paused = false;

            @Override
            public void make() {
                // For STATE 1 or 2 with a player, a pause is scheduled and paused is set even if
                // the player was not actually playing.
                if (App.STATE == 1) {
                    if (App.mediaPlayer != null) {
                        paused = true;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                App.mediaPlayer.pause();
                            }
                        });
                    }
                }

                if (App.STATE == 2) {
                    if (App.mediaPlayer != null) {
                        paused = true;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                App.mediaPlayer.pause();
                            }
                        });
                    }
                }

                // These two checks are posted to the main looper, so they run after make returns
                // and set paused only if the player is still playing at that moment. With a
                // playing player the first one sets STATE to 1 and pauses, so the second finds it
                // stopped and leaves STATE at 1.
                if (App.mediaPlayer != null) {
                    try {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (App.mediaPlayer.isPlaying()) {
                                            App.STATE = 1;
                                            paused = true;
                                            App.mediaPlayer.pause();
                                        }
                                    }
                                });
                            }
                        });
                    } catch (Exception ignored) {
                    }
                }

                if (App.mediaPlayer != null) {
                    try {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (App.mediaPlayer.isPlaying()) {
                                            App.STATE = 2;
                                            paused = true;
                                            App.mediaPlayer.pause();
                                        }
                                    }
                                });
                            }
                        });
                    } catch (Exception ignored) {
                    }
                }


            }

            @Override
            public void end() {
                // The first block that finds paused set clears it and schedules start, so the
                // later blocks see paused false and at most one start is queued.
                if (App.STATE == 1) {
                    if (App.mediaPlayer != null && paused) {
                        paused = false;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                App.mediaPlayer.start();
                            }
                        });
                    }
                }

                if (App.STATE == 2) {
                    if (App.mediaPlayer != null && paused) {
                        paused = false;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                App.mediaPlayer.start();
                            }
                        });
                    }
                }

                if (App.mediaPlayer != null && paused) {
                    paused = false;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            App.mediaPlayer.start();
                        }
                    });
                }

                if (App.mediaPlayer != null && paused) {
                    paused = false;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            App.mediaPlayer.start();
                        }
                    });
                }
                // Runs whether or not playback was resumed, so the caller always gets its end
                // callback.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        run.end();
                    }
                });
            }
        });
    }
}
