package com.fentenex.core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fentenex.core.model.SystemEvent;
import com.fentenex.csa.AccountSteps;
import com.fentenex.csa.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apiserver.ApiServer;

/** The REST transport and the events the app makes of the server's answers: the server chosen, bad requests, no server. */
@RunWith(RobolectricTestRunner.class)
public class ServerRepliesTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = AppTest.start();
    }

    @Test
    public void requestsGoToTheChosenServerAndAMalformedAddressIsRefused() {
        ApiServer other = ApiServer.start(0);
        try {
            RestDataManager.getInstance(mApp).changeBaseUrl(other.baseUrl());
            RestDataManager.getInstance(mApp).changeBaseUrl("not an address");
            assertEquals(other.baseUrl(), RestDataManager.BASE_URL);
            DataManager.getInstance(mApp).requestSendAuthSMS("+15550008888");
            AppTest.waitFor("the code", () -> other.lastCode("+15550008888") != null);
            assertEquals(null, AppTest.server().lastCode("+15550008888"));
        } finally {
            other.stop();
        }
    }

    @Test
    public void missingFieldIsAnInvalidRequest() {
        // The registration form asks for the cities of a country; without the country the server refuses (code 4).
        SystemEvent event = AccountSteps.answer(SystemEvent.class, e -> e.getEvent() == 90,
                () -> DataManager.getInstance(mApp).requestCities(null, null, 1));
        assertEquals(90, event.getEvent());
    }

    @Test
    public void unreachableServerIsANetworkError() {
        AppTest.server().stop();
        SystemEvent event = AccountSteps.answer(SystemEvent.class, e -> e.getEvent() == 100,
                () -> DataManager.getInstance(mApp).requestSendAuthSMS("+15550008889"));
        assertEquals(-1, event.getEnumValue());
        assertTrue(AccountSteps.prefs().getString("session_token", "").isEmpty());
    }
}
