/*
 * Static helpers for the activities, holding no state and acting only on the Activity or Context
 * passed in. They build the about and no-connection dialogs, send intents for settings, sharing,
 * rating and more apps, and check connectivity. They also format playback times and pick the next
 * track position. The three string constants are what the activities compare App.nameOfButtonClick
 * against; ListOfflineActivity.onBackPressed, for one, tests it against FAVORITE.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.rentezo.faresabbad.quranmp3offlinecomplete.activities.SettingsActivity;
import com.rentezo.faresabbad.quranmp3offlinecomplete.databinding.NoConnectionBinding;

import java.util.Locale;
import java.util.Random;

public class Utils {
    /**
     * Values of App.nameOfButtonClick: the entry that opened a list, which picks its playlist.
     */
    public static final String OFFLINE = "offline";
    public static final String ONLINE = "online";
    public static final String FAVORITE = "favorite";

    public static void launchAbout(Activity activity) {
        String version;
        try {
            // Flags 0 asks only for basic package info, which is enough for versionName; if the
            // lookup fails, the message shows "Version " with nothing after it.
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage("Version " + version)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void launchSettings(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    public static void shareApp(Activity activity) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        share.putExtra(Intent.EXTRA_TEXT, storeLink(activity));
        // createChooser always shows the picker, even when the user has set a default share
        // target.
        activity.startActivity(Intent.createChooser(share, "Share via..."));
    }

    public static void launchMoreApps(Activity activity) {
        // Config.MORE_APPS_LINK is handed to whichever app handles ACTION_VIEW for that URI.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Config.MORE_APPS_LINK)));
    }

    public static void launchRateApp(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink(activity))));
    }

    /**
     * Built from the running package name, so shareApp and launchRateApp both point at this app's
     * store page.
     */
    private static String storeLink(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    public static boolean checkNetworkConnectivity(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null and getActiveNetworkInfo returns null with no default
        // network; either case yields false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The no_connection layout in a dialog; its retry button closes it.
     */
    public static void showDialogInternet(Activity activity) {
        Dialog dialog = new Dialog(activity);
        NoConnectionBinding binding = NoConnectionBinding.inflate(activity.getLayoutInflater());
        dialog.setContentView(binding.getRoot());
        binding.retryButton.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Milliseconds as mm:ss, or h:mm:ss from one hour on.
     */
    public static String format(long ms) {
        // Worked example: 3725000 ms is 3725 s, so hours 1, minutes 62 % 60 = 2, seconds 5, giving
        // "1:02:05"; 125000 ms gives "02:05", and anything under 1000 ms gives "00:00".
        long seconds = ms / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The position that next plays after current in a list of size items: the following one, or
     * with shuffle on (and more than one item) another one picked at random. It may be size,
     * which the players take as the end of the list.
     */
    public static int nextPosition(int current, int size, boolean shuffle) {
        if (!shuffle || size < 2) return current + 1;
        // Draws from size - 1 values and shifts those at or above current up by one, so current is
        // never picked. E.g. current 2, size 5: nextInt(4) gives 0..3, which map to 0, 1, 3, 4.
        int next = new Random().nextInt(size - 1);
        return next >= current ? next + 1 : next;
    }
}
