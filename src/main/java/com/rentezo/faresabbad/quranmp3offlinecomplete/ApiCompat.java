/*
 * Wraps platform calls that only exist on newer API levels (channel creation, receiver
 * registration with flags, process name, flagged stopForeground) in static methods. Callers such
 * as App do the SDK check before calling them.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete;

import android.app.Application;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.rentezo.faresabbad.quranmp3offlinecomplete.services.ServiceOffline;
import com.rentezo.faresabbad.quranmp3offlinecomplete.services.ServiceOnline;

public final class ApiCompat {
    /**
     * The returned channel is not registered yet; the caller must pass it to
     * NotificationManager.createNotificationChannel.
     */
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * One overload per service type, each forwarding to that service's own three-argument
     * registerReceiver.
     */
    public static Intent registerReceiver(ServiceOffline offline, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return offline.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(ServiceOnline online, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return online.registerReceiver(receiver, filter, flags);
    }

    public static String getProcessName() {
        return Application.getProcessName();
    }

    public static void stopForeground(ServiceOffline offline, int flags) {
        offline.stopForeground(flags);
    }

    public static void stopForeground(ServiceOnline online, int flags) {
        online.stopForeground(flags);
    }
}
