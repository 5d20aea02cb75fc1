/* Stand-in for Firebase Remote Config: there is no backend here. */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * With no backend, fetchAndActivate fails as the real client does when it can't reach its server.
 * A test may give server-side values with setServerValues; then the fetch succeeds and activates
 * them. Keys without a value read as "" and 0.
 */
public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private Map<String, String> serverValues;
    private final Map<String, String> activeValues = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Not in the real client: what the backend would serve; null for no backend.
     */
    public void setServerValues(Map<String, String> values) {
        serverValues = values == null ? null : new HashMap<>(values);
        activeValues.clear();
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // Ignores the settings, so no minimum fetch interval applies, unlike Firebase, which
        // applies it.
        return Tasks.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {
        if (serverValues == null) {
            return Tasks.forException(new IOException("The Remote Config backend can't be reached."));
        }
        boolean changed = !activeValues.equals(serverValues);
        activeValues.clear();
        activeValues.putAll(serverValues);
        return Tasks.forResult(changed);
    }

    public String getString(String key) {
        String value = activeValues.get(key);
        return value == null ? "" : value;
    }

    public double getDouble(String key) {
        try {
            return Double.parseDouble(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
