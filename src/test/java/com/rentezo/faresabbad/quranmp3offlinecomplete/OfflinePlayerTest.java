package com.rentezo.faresabbad.quranmp3offlinecomplete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rentezo.faresabbad.quranmp3offlinecomplete.activities.ListOfflineActivity;
import com.rentezo.faresabbad.quranmp3offlinecomplete.activities.MainActivity;
import com.rentezo.faresabbad.quranmp3offlinecomplete.services.ServiceOffline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflinePlayerTest {
    private ListOfflineActivity list;

    @Before
    public void setUp() {
        shadowOf(AppHost.start()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity home = AppHost.open(new android.content.Intent(AppHost.app(), MainActivity.class));
        RecyclerView rows = home.findViewById(R.id.recyclerview);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppHost.idle();
        list = AppHost.follow();
    }

    @After
    public void tearDown() {
        AppHost.finish();
    }

    private RecyclerView surahs() {
        return list.findViewById(R.id.recyclerview);
    }

    @Test
    public void listShowsEverySurahAndSearchFilters() {
        assertEquals(Utils.OFFLINE, App.getInstance().nameOfButtonClick);
        assertEquals(3, surahs().getAdapter().getItemCount());
        EditText search = list.findViewById(R.id.etSearch);
        search.setText("BAQARAH");
        assertEquals(1, surahs().getAdapter().getItemCount());
        search.setText("nothing like this");
        assertEquals(1, surahs().getAdapter().getItemCount());
    }

    @Test
    public void tappingASurahPlaysItsAsset() {
        surahs().findViewHolderForAdapterPosition(1).itemView.performClick();
        AppHost.idleFor(2000);
        TextView title = list.findViewById(R.id.tv_title);
        assertEquals("Surah Al-Baqarah\nAbdul Basit\nArabic", title.getText().toString());
        assertEquals("The Cow", ((TextView) list.findViewById(R.id.tvDis)).getText().toString());
        assertTrue(App.mediaPlayer.isPlaying());
        assertEquals(1, ServiceOffline.selectedPosition);
    }
}
