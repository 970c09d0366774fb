package com.fentenex.core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The secure preference store: what the app writes comes back, and what lies on disk is not the plain text. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceManagerTest {

    @Test
    public void storesValuesEncryptedAndReadsThemBack() {
        Context context = RuntimeEnvironment.getApplication();
        // A test run before this one may have left the store of its own application behind.
        com.fentenex.csa.AppTest.start();
        PreferenceManager prefs = PreferenceManager.getInstance(context);
        prefs.setString(PreferenceManager.PREF_SESSION_TOKEN, "token-4711");
        prefs.setInt("login_count", 42);

        assertEquals("token-4711", prefs.getString(PreferenceManager.PREF_SESSION_TOKEN, null));
        assertEquals(42, prefs.getInt("login_count", 0));

        SharedPreferences raw = context.getSharedPreferences("FentenexPrefs", Context.MODE_PRIVATE);
        String stored = raw.getString(PreferenceManager.PREF_SESSION_TOKEN, null);
        assertNotNull(stored);
        assertFalse(stored.contains("token-4711"));
        assertFalse("42".equals(raw.getString("login_count", null)));
    }
}
