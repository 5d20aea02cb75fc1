/*
 * Checks the launch path under the simulated host. The launcher is SplashActivity; after 3000 ms
 * of looper time it must have started MainActivity and be finishing. Home shows six rows with the
 * six menu titles, and the first-launch flag is cleared.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.rentezo.faresabbad.quranmp3offlinecomplete.activities.MainActivity;
import com.rentezo.faresabbad.quranmp3offlinecomplete.activities.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void setUp() {
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.finish();
    }

    @Test
    public void launcherGoesThroughSplashToTheSixHomeRows() {
        Activity splash = AppHost.launch();
        assertTrue(splash instanceof SplashActivity);

        // The splash must have started the home screen within these 3000 ms, or follow() returns
        // null and the next line fails.
        AppHost.idleFor(3000);
        MainActivity home = AppHost.follow();

        RecyclerView rows = home.findViewById(R.id.recyclerview);
        assertEquals(6, rows.getAdapter().getItemCount());
        // texts() reads only visible views, so each title has to be shown on screen, not just held
        // by the adapter.
        String texts = AppHost.texts(rows);
        for (int title : new int[]{R.string.menu_item_offline, R.string.menu_item_online, R.string.menu_item_quran_listen_read,
                R.string.menu_item_favorite_items, R.string.menu_item_more_apps, R.string.menu_item_rate_app}) {
            assertTrue(texts.contains(home.getString(title)));
        }
        assertTrue(splash.isFinishing());
        assertFalse(new StorageUtils(home).isFirstLaunch());
    }
}
