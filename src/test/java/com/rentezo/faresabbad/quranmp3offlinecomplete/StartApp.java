/*
 * Calls AppHost.start and AppHost.launch, then, for each activity reached, prints its simple class
 * name and the texts AppHost.texts gathers from its decor view, idles 3000 ms and takes the next
 * activity from follow; the loop ends only when follow returns null, and finish runs after it.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a user would, from its launcher icon, and prints each screen it reaches with
 * its texts. Not a test: run it by name, mvn -q test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AppHost.start();
        Activity screen = AppHost.launch();
        while (screen != null) {
            System.out.println("== " + screen.getClass().getSimpleName());
            System.out.print(AppHost.texts(screen.getWindow().getDecorView()));
            AppHost.idleFor(3000);
            screen = AppHost.follow();
        }
        AppHost.finish();
    }
}
