package com.fentenex.csa.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.provider.Settings;

import com.fentenex.csa.AccountSteps;
import com.fentenex.csa.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** The device id sent with logins, the handshake and the push token. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdentityTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = AppTest.start();
    }

    @Test
    public void deviceIdIsTheNameUuidOfTheAndroidId() {
        String androidId = Settings.Secure.getString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID);
        String id = GeneralManager.getInstance(mApp).getDeviceId();
        assertEquals(UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString(), id);
    }

    @Test
    public void theKnownSharedAndroidIdIsReplacedByAStoredRandomId() {
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        GeneralManager manager = GeneralManager.getInstance(mApp);
        manager.getDeviceId();
        AppTest.waitFor("the stored id", () -> !AccountSteps.prefs().getString("uuid", "").isEmpty());
        String stored = AccountSteps.prefs().getString("uuid", "");
        assertEquals(stored, manager.getDeviceId());
        assertNotEquals(UUID.nameUUIDFromBytes("9774d56d682e549c".getBytes(StandardCharsets.UTF_8)).toString(), stored);
    }
}
