/*
 * Checks the one-time conversion GoCoderSettings applies to the key frame interval when it loads
 * preferences. store() writes a preferences version, a key frame interval of 2 and a frame rate of
 * 25 into the default shared preferences. At version 50 the value is converted to 2 × 25 = 50
 * frames, written back, and the stored version is raised to 51, while versions 0 and 51 keep the
 * value 2.
 */
package com.lanteza.gocoder;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoCoderSettingsTest {

    /**
     * commit writes synchronously, so the GoCoderSettings built next reads these values.
     */
    private SharedPreferences store(int preferencesVersion) {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putInt("preferencesVersion", preferencesVersion)
                .putInt("keyFrameInterval", 2).putInt("videoFrameRate", 25).commit();
        return preferences;
    }

    @Test
    public void aKeyFrameIntervalStoredBeforeVersion51IsConvertedToFramesOnce() {
        SharedPreferences preferences = store(50);

        GoCoderSettings settings = new GoCoderSettings(RuntimeEnvironment.getApplication());
        assertEquals(50, (int) settings.getKeyFrameInterval());
        assertEquals(50, preferences.getInt("keyFrameInterval", 0));
        assertEquals(51, preferences.getInt("preferencesVersion", 0));

        // the stored version is now current, so a later load converts nothing
        assertEquals(50, (int) new GoCoderSettings(RuntimeEnvironment.getApplication()).getKeyFrameInterval());
    }

    @Test
    public void newOrCurrentPreferencesAreNotConverted() {
        // Version 0 counts as new preferences rather than old ones, so the stored interval stays
        // 2.
        store(0);
        assertEquals(2, (int) new GoCoderSettings(RuntimeEnvironment.getApplication()).getKeyFrameInterval());

        store(51);
        assertEquals(2, (int) new GoCoderSettings(RuntimeEnvironment.getApplication()).getKeyFrameInterval());
    }
}
