/*
 * Checks the small helpers on their own under a fresh process. It covers StorageUtils defaults and
 * counters, SurahItem parsing, equality and sorting, PermissionManager's storage check, and that
 * the generated view bindings point at the views of their layouts.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.LayoutInflater;

import com.rentezo.faresabbad.quranmp3offlinecomplete.databinding.LoaderDialogBinding;
import com.rentezo.faresabbad.quranmp3offlinecomplete.databinding.NoConnectionBinding;
import com.rentezo.faresabbad.quranmp3offlinecomplete.models.SurahItem;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Before
    public void setUp() {
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.finish();
    }

    @Test
    public void storageUtilsDefaultsAndCounts() {
        // A new process with no stored setting repeats all.
        assertEquals(Consts.REPEAT_ALL, new StorageUtils(AppHost.app()).getRepeat());
        // getId counts up across calls: in a fresh process the first value is 585856, and each
        // later call adds one.
        assertEquals(585856, StorageUtils.getId(AppHost.app()));
        assertEquals(585857, StorageUtils.getId(AppHost.app()));
        String letters = StorageUtils.getAlphaNumericString(12);
        assertEquals(12, letters.length());
        // The generated string contains letters only, with no digits, even though the method name
        // says alphanumeric.
        assertTrue(letters.chars().allMatch(Character::isLetter));
    }

    @Test
    public void surahItemReadsAllFourKeysAndComparesByValue() throws JSONException {
        JSONObject json = new JSONObject().put("file", "001.mp3").put("description", "The Opening")
                .put("title", "Surah Al-Fatiha - Abdul Basit - Arabic").put("type", "ASSET");
        SurahItem item = SurahItem.fromJson(json);
        SurahItem same = new SurahItem("001.mp3", "The Opening", "Surah Al-Fatiha - Abdul Basit - Arabic", "ASSET");
        // Equality and hash code depend on all four fields, so an item that differs only in type
        // is not equal.
        assertEquals(same, item);
        assertEquals(same.hashCode(), item.hashCode());
        assertNotEquals(new SurahItem("001.mp3", "The Opening", "Surah Al-Fatiha - Abdul Basit - Arabic", "URI"), item);
        json.remove("type");
        // All four keys are required. Without "type", parsing throws instead of leaving the field
        // empty.
        assertThrows(JSONException.class, () -> SurahItem.fromJson(json));

        SurahItem second = new SurahItem("002.mp3", "", "", "");
        List<SurahItem> items = new ArrayList<>(Arrays.asList(second, item));
        // Sorting the list of "002.mp3" then "001.mp3" must put the parsed "001.mp3" item first.
        items.sort(new MyModelComparator());
        assertSame(item, items.get(0));
    }

    @Test
    public void permissionManagerNeedsBothStoragePermissions() {
        // Both storage permissions are required; read access alone is not enough.
        assertFalse(PermissionManager.hasPermissions(AppHost.app()));
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertFalse(PermissionManager.hasPermissions(AppHost.app()));
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(PermissionManager.hasPermissions(AppHost.app()));
    }

    @Test
    public void viewBindingsInflateAndBindTheirLayouts() {
        LayoutInflater inflater = LayoutInflater.from(AppHost.app());
        LoaderDialogBinding loader = LoaderDialogBinding.inflate(inflater);
        assertSame(loader.spinKit, loader.getRoot().findViewById(R.id.spin_kit));
        NoConnectionBinding noConnection = NoConnectionBinding.inflate(inflater);
        // In the no-connection layout, the root view is itself the emptyView.
        assertSame(noConnection.getRoot(), noConnection.emptyView);
        assertSame(noConnection.retryButton, noConnection.getRoot().findViewById(R.id.retry_button));
        assertSame(noConnection.title, noConnection.getRoot().findViewById(R.id.title));
        assertSame(noConnection.imageView2, noConnection.getRoot().findViewById(R.id.imageView2));
    }
}
