package com.fentenex.csa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.fentenex.csa.AppTest;
import com.fentenex.csa.FeedSteps;
import com.fentenex.csa.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Writing a post (text shared into the app, a mention, a hashtag) and editing one's own post. */
@RunWith(RobolectricTestRunner.class)
public class PostActivityTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = AppTest.start();
    }

    /** Types at the end of the field, and lets the typing pause pass. */
    private static void type(EditText field, String text) {
        field.getText().append(text);
        field.setSelection(field.getText().length());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static String myPostText(FeedSteps.Person me) throws Exception {
        JSONArray feeds = ((JSONObject) me.call("API/Feed/GetUserFeed", "other_user_id", me.uid)).getJSONArray("feeds");
        return feeds.length() == 0 ? "" : feeds.getJSONObject(0).getString("description");
    }

    @Test
    public void sharedTextBecomesAPostWithAMentionAndAHashtag() throws Exception {
        FeedSteps.Person sipho = FeedSteps.person("Sipho");
        FeedSteps.signInMember(mApp, "Thandi");
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Great innings by ");
        // the system hands shared text, pictures and videos to the main screen
        for (String type : new String[]{"text/plain", "image/jpeg", "video/mp4"})
            assertEquals(MainActivity.class.getName(), mApp.getPackageManager().resolveActivity(new Intent(Intent.ACTION_SEND).setType(type), 0).activityInfo.name);
        MainActivity main = AppTest.launch(MainActivity.class, share);
        PostActivity post = AppTest.follow(main, PostActivity.class);
        EditText field = post.findViewById(R.id.post_et);
        assertEquals("Great innings by ", field.getText().toString());

        type(field, "@Si");
        RecyclerView suggestions = post.findViewById(R.id.post_userlist);
        AppTest.waitFor("people to mention", () -> FeedSteps.rowTexts(suggestions).contains("Sipho"));
        FeedSteps.row(suggestions, 0).performClick();
        type(field, "#SummerLeague");
        post.findViewById(R.id.toolbar_action).performClick();

        AppTest.waitFor("the post sent", post::isFinishing);
        String sent = myPostText(FeedSteps.me(mApp));
        assertTrue(sent, sent.startsWith("Great innings by ") && sent.contains(sipho.uid) && sent.endsWith("#SummerLeague"));
        JSONArray notes = ((JSONObject) sipho.call("API/Notifications/GetNotifications")).getJSONArray("notifications");
        assertEquals(1, notes.length());
    }

    @Test
    public void ownPostIsEditedFromItsDetailScreen() throws Exception {
        FeedSteps.signInMember(mApp, "Thandi");
        FeedSteps.Person me = FeedSteps.me(mApp);
        me.post("First try");
        ProfileMyActivity mine = AppTest.launch(ProfileMyActivity.class, new Intent(mApp, ProfileMyActivity.class));
        RecyclerView list = mine.findViewById(R.id.feed_recycler);
        AppTest.waitFor("my post", () -> FeedSteps.rowTexts(list).contains("First try"));
        FeedSteps.row(list, FeedSteps.rowWith(list, "First try")).performClick();
        ExtendedFeedItemActivity detail = AppTest.follow(mine, ExtendedFeedItemActivity.class);
        AppTest.waitFor("the post in detail", () -> AppTest.visibleTexts(detail.getWindow().getDecorView()).contains("First try"));

        shadowOf(detail).clickMenuItem(R.id.menu_edit);
        PostActivity edit = AppTest.follow(detail, PostActivity.class);
        EditText field = edit.findViewById(R.id.post_et);
        assertEquals("First try", field.getText().toString());
        field.setText("Second try");
        edit.findViewById(R.id.toolbar_action).performClick();

        AppTest.waitFor("the edit sent", edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("Second try", myPostText(me));
    }
}
