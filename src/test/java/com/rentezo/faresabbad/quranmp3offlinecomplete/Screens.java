package com.rentezo.faresabbad.quranmp3offlinecomplete;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * What the tests do on the app's screens, as a user would.
 */
final class Screens {
    private Screens() {
    }

    static View row(Activity screen, int position) {
        return ((RecyclerView) screen.findViewById(R.id.recyclerview)).findViewHolderForAdapterPosition(position).itemView;
    }

    static int rowCount(Activity screen) {
        return ((RecyclerView) screen.findViewById(R.id.recyclerview)).getAdapter().getItemCount();
    }

    /**
     * Taps a row of the screen's list and lets a second pass.
     */
    static void tap(Activity screen, int position) {
        row(screen, position).performClick();
        AppHost.idleFor(1000);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        AppHost.idle();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * The players' notification, id 11.
     */
    static Notification playerNotification() {
        NotificationManager manager = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(11);
    }
}
