package com.fentenex.csa.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.location.Location;

import com.fentenex.core.managers.PreferenceManager;
import com.fentenex.csa.AppTest;
import com.fentenex.csa.ServicesSteps;

import com.google.android.gms.location.LocationListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import apiserver.ServerView;

/** Location reporting: the first fix of a run goes to the server, every fix is kept for the next requests. */
@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {

    @Before
    public void setUp() {
        AppTest.start();
    }

    /** A fix as Play services' fused provider delivers it to the listener the app registered. */
    private static void deliverFix(double lat, double lng) throws ReflectiveOperationException {
        Field f = LocationManager.class.getDeclaredField("mLoctionListener");
        f.setAccessible(true);
        Location fix = new Location("fused");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        ((LocationListener) f.get(null)).onLocationChanged(fix);
    }

    @Test
    public void theFirstFixIsReportedAndTheLatestIsKept() throws Exception {
        ServicesSteps.signInGuest();
        List<String> requests = ServicesSteps.watchRequests();
        PreferenceManager prefs = PreferenceManager.getInstance(RuntimeEnvironment.getApplication());
        String uid = prefs.getString("uid", "");

        deliverFix(-26.2041, 28.0473);
        AppTest.waitFor("the report", () -> ServerView.position(AppTest.server(), uid)[0] == -26.2041);
        deliverFix(-33.9249, 18.4241);

        assertEquals(1, Collections.frequency(requests, "API/MobileAPI/UpdateDeviceLocation2"));
        assertArrayEquals(new double[]{-26.2041, 28.0473}, ServerView.position(AppTest.server(), uid), 0);
        assertEquals("-33.9249", prefs.getString("latitude", ""));
        assertEquals("18.4241", prefs.getString("longitude", ""));
    }
}
