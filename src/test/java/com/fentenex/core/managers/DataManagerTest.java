package com.fentenex.core.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fentenex.core.model.Captcha;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.csa.AppTest;
import com.fentenex.csa.ServicesSteps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import apiserver.ServerView;

/** DataManager's requests as they go through OkHttpStack to the API stand-in and back, and what the app makes of the replies. */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    private Application mApp;
    private DataManager mData;

    @Before
    public void setUp() {
        mApp = AppTest.start();
        mData = DataManager.getInstance(mApp);
    }

    private static <T> T last(ServicesSteps.Events events, Class<T> type) {
        for (int i = events.seen.size() - 1; i >= 0; i--) if (type.isInstance(events.seen.get(i))) return type.cast(events.seen.get(i));
        return null;
    }

    /** The text a captcha image shows, read as a user reads it. */
    private static String read(Captcha captcha) throws Exception {
        try (InputStream in = new URL(captcha.getUrl()).openStream()) {
            Matcher m = Pattern.compile("<text[^>]*>([^<]+)</text>").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(m.find());
            return m.group(1);
        }
    }

    @Test
    public void captchaIsFetchedAndAWrongAnswerGetsANewOne() throws Exception {
        ServicesSteps.Events events = new ServicesSteps.Events();
        mData.requestCaptcha();
        AppTest.waitFor("the captcha", () -> last(events, Captcha.class) != null);
        Captcha first = last(events, Captcha.class);

        mData.requestValidateCaptcha("wrong", first.getSecret());
        AppTest.waitFor("the refusal", () -> events.has(61));
        Captcha second = last(events, Captcha.class);
        assertNotEquals(first.getSecret(), second.getSecret());

        mData.requestValidateCaptcha(read(second), second.getSecret());
        AppTest.waitFor("the acceptance", () -> events.has(60));
    }

    @Test
    public void httpErrorsAndAMissingServerBecomeEvent100WithTheStatus() {
        ServicesSteps.Events events = new ServicesSteps.Events();
        String base = AppTest.server().baseUrl();
        RestDataManager.getInstance(mApp).changeBaseUrl(base + "/no-such-api");
        mData.requestCaptcha();
        AppTest.waitFor("the 404", () -> last(events, SystemEvent.class) != null);
        assertEquals(100, last(events, SystemEvent.class).getEvent());
        assertEquals(404, last(events, SystemEvent.class).getEnumValue());

        events.seen.clear();
        AppTest.server().stop();
        RestDataManager.getInstance(mApp).changeBaseUrl(base);
        mData.requestCaptcha();
        AppTest.waitFor("the failed connection", () -> last(events, SystemEvent.class) != null);
        assertEquals(100, last(events, SystemEvent.class).getEvent());
        assertEquals(-1, last(events, SystemEvent.class).getEnumValue());
    }

    @Test
    public void aLoginWithAPictureSendsItAsAFilePart() throws Exception {
        byte[] picture = new byte[4096];
        for (int i = 0; i < picture.length; i++) picture[i] = (byte) (i * 7 + i / 256);
        File file = new File(mApp.getCacheDir(), "me.jpg");
        Files.write(file.toPath(), picture);

        ServicesSteps.signInMember("+27820000002", "Thandi", file);
        PreferenceManager prefs = PreferenceManager.getInstance(mApp);
        String uid = prefs.getString("uid", "");
        String pictureId = ServerView.picture(AppTest.server(), uid);
        assertEquals(pictureId, prefs.getString("picture_id", ""));
        assertArrayEquals(picture, ServerView.file(AppTest.server(), uid + "/profile/" + pictureId));
    }

    @Test
    public void serverResultCodesBecomeTheAppsEvents() {
        ServicesSteps.signInGuest();
        PreferenceManager prefs = PreferenceManager.getInstance(mApp);
        ServicesSteps.Events events = new ServicesSteps.Events();

        mData.requestAdserverImpression(null);          // a required field missing: code 4
        mData.requestChangePassword("old", "new");      // a guest acting as a member: code 9
        AppTest.waitFor("codes 4 and 9", () -> events.has(90) && events.has(96));

        prefs.setString("session_token", "expired");    // a token the server no longer knows: code 1
        mData.requestChangePassword("old", "new");
        AppTest.waitFor("code 1", () -> events.has(95));
        assertFalse(prefs.getBoolean("first_handshake", true));
    }

    @Test
    public void adImpressionsAndClicksAreCounted() {
        ServicesSteps.signInGuest();
        mData.requestAdserverImpression("ad-42");
        mData.requestAdserverImpression("ad-42");
        mData.requestAdserverClick("ad-42");
        AppTest.waitFor("the counts", () -> ServerView.adImpressions(AppTest.server(), "ad-42") == 2
                && ServerView.adClicks(AppTest.server(), "ad-42") == 1);
    }

    @Test
    public void anEmailAccountIsLinkedOnlyWithItsCode() {
        ServicesSteps.signInMember("+27820000003", "Anele", null);
        ServicesSteps.Events events = new ServicesSteps.Events();
        mData.requestSendVerificationEmail("anele@example.org", "device");
        AppTest.waitFor("the code", () -> AppTest.server().lastCode("anele@example.org") != null);

        mData.requestAddEmailAccount("anele@example.org", "000000".equals(AppTest.server().lastCode("anele@example.org")) ? "111111" : "000000", "device");
        AppTest.waitFor("the refusal", () -> events.has(115));
        mData.requestAddEmailAccount("anele@example.org", AppTest.server().lastCode("anele@example.org"), "device");
        AppTest.waitFor("the link", () -> events.has(114));
    }
}
