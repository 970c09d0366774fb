package com.fentenex.csa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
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

import java.util.List;
import java.util.Map;

/** A post in detail (ExtendedFeedItemActivity) and what a user does there. */
@RunWith(RobolectricTestRunner.class)
public class PostDetailTest {

    private Application mApp;
    private FeedSteps.Person mSipho, mMe;

    @Before
    public void setUp() {
        mApp = AppTest.start();
        mSipho = FeedSteps.person("Sipho");
        FeedSteps.signInMember(mApp, "Thandi");
        mMe = FeedSteps.me(mApp);
    }

    /** The post opened from a link to it, as a push or a shared link opens it. */
    private ExtendedFeedItemActivity open(String postId, String shown) {
        MainActivity main = AppTest.launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("csa://feeditem?id=" + postId)));
        ExtendedFeedItemActivity detail = AppTest.follow(main, ExtendedFeedItemActivity.class);
        AppTest.waitFor(shown, () -> FeedSteps.rowTexts(list(detail)).contains(shown));
        return detail;
    }

    private static RecyclerView list(ExtendedFeedItemActivity detail) {
        return detail.findViewById(R.id.extendedfeeditem_comment_recycler);
    }

    private JSONObject post(String id) {
        return (JSONObject) mMe.call("API/feed/GetFeedItem", "id", id);
    }

    @Test
    public void postFromALinkIsShownAndLiked() {
        String id = mSipho.post("Great catch!");
        ExtendedFeedItemActivity detail = open(id, "Great catch!");

        FeedSteps.row(list(detail), 0).findViewById(R.id.feeditem_like).performClick();
        AppTest.waitFor("the like", () -> post(id).optBoolean("self_loved"));
    }

    @Test
    public void commentIsSentAndShown() {
        String id = mSipho.post("Great catch!");
        ExtendedFeedItemActivity detail = open(id, "Great catch!");

        ((EditText) detail.findViewById(R.id.extendedfeeditem_comment)).setText("What a game");
        detail.findViewById(R.id.extendedfeeditem_comment_send).performClick();
        AppTest.waitFor("the comment", () -> FeedSteps.rowTexts(list(detail)).contains("What a game"));
        assertEquals(1, post(id).optInt("total_comments"));
    }

    @Test
    public void commentOnMyPostIsLikedThenDeleted() throws Exception {
        String id = mMe.post("My post");
        String commentId = ((JSONObject) mSipho.call("API/feed/CreateComment", "feeditem_id", id, "description", "First!")).getString("id");
        ExtendedFeedItemActivity detail = open(id, "First!");
        int row = FeedSteps.rowWith(list(detail), "First!");

        FeedSteps.row(list(detail), row).findViewById(R.id.comment_like).performClick();
        AppTest.waitFor("the comment's like", () -> ((JSONArray) mMe.call("API/Feed/GetCommentLikes", "id", commentId)).length() == 1);

        FeedSteps.row(list(detail), FeedSteps.rowWith(list(detail), "First!")).findViewById(R.id.comment_menu).performClick();
        FeedSteps.pickPopupItem(R.id.popup_delete);
        AppTest.waitFor("the comment gone", () -> post(id).optInt("total_comments") == 0);
        assertTrue(!FeedSteps.rowTexts(list(detail)).contains("First!"));
    }

    @Test
    public void replyToACommentIsThreadedUnderIt() throws Exception {
        String id = mSipho.post("Great catch!");
        mSipho.call("API/feed/CreateComment", "feeditem_id", id, "description", "First!");
        ExtendedFeedItemActivity detail = open(id, "First!");

        FeedSteps.row(list(detail), FeedSteps.rowWith(list(detail), "First!")).findViewById(R.id.comment_reply).performClick();
        ((EditText) detail.findViewById(R.id.extendedfeeditem_comment)).append("Agreed");
        detail.findViewById(R.id.extendedfeeditem_comment_send).performClick();
        AppTest.waitFor("the reply", () -> post(id).optJSONArray("comments").optJSONObject(0).optJSONArray("comments").length() == 1);
        assertEquals("Agreed", post(id).getJSONArray("comments").getJSONObject(0).getJSONArray("comments").getJSONObject(0).getString("description"));
        assertEquals(1, post(id).optInt("total_comments"));
    }

    @Test
    public void ownPostIsDeletedFromTheMenu() throws Exception {
        String id = mMe.post("Oops");
        ExtendedFeedItemActivity detail = open(id, "Oops");

        shadowOf(detail).clickMenuItem(R.id.menu_delete);
        assertTrue(detail.isFinishing());
        assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra("Deleted", false));
        AppTest.waitFor("the post removed", () -> {
            try {
                return ((JSONObject) mMe.call("API/Feed/GetUserFeed", "other_user_id", mMe.uid)).getJSONArray("feeds").length() == 0;
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void quizVoteIsCounted() throws Exception {
        JSONArray feeds = ((JSONObject) mMe.call("API/feed/GetFeed")).getJSONArray("feeds");
        String quizId = null;
        for (int i = 0; i < feeds.length(); i++) if (feeds.getJSONObject(i).getInt("media_type") == 19) quizId = feeds.getJSONObject(i).getString("id");
        String id = quizId;
        ExtendedFeedItemActivity detail = open(id, "Titans");

        RecyclerView answers = FeedSteps.row(list(detail), 0).findViewById(R.id.feeditem_quiz_recyclerview);
        FeedSteps.row(answers, FeedSteps.rowWith(answers, "Titans")).performClick();
        AppTest.waitFor("the vote", () -> post(id).optJSONObject("quiz_info").optBoolean("is_voted"));
    }

    @Test
    public void groupIsJoinedFromItsInvitePost() throws Exception {
        String groupId = ((JSONObject) mSipho.call("api/GroupConversations/CreateGroup", "name", "Lions fans", "post_description", "Join us"))
                .getJSONObject("group").getString("group_id");
        String id = ((JSONObject) mSipho.call("API/Feed/GetUserFeed", "other_user_id", mSipho.uid)).getJSONArray("feeds").getJSONObject(0).getString("id");
        ExtendedFeedItemActivity detail = open(id, "Lions fans");

        FeedSteps.row(list(detail), 0).findViewById(R.id.feeditem_join).performClick();
        AppTest.waitFor("the membership", () -> mMe.call("api/GroupConversations/GetGroupMembers", "group_id", groupId).toString().contains(mMe.uid));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void postIsReported() {
        String id = mSipho.post("Spam spam");
        ExtendedFeedItemActivity detail = open(id, "Spam spam");

        shadowOf(detail).clickMenuItem(R.id.menu_abuse);
        // The device is turned while the sheet is open: it comes back with what it reports.
        ReportPostFragment report = FeedSteps.dialog(AppTest.rotate(detail), ReportPostFragment.class);
        report.getDialog().findViewById(R.id.reportabuse_radiobutton1).performClick();
        report.getDialog().findViewById(R.id.reportabuse_report).performClick();
        List<Map<String, Object>> reports = (List<Map<String, Object>>) FeedSteps.stored("reports");
        AppTest.waitFor("the report", () -> !reports.isEmpty());
        assertEquals(id, reports.get(0).get("content_id"));
        assertEquals(mSipho.uid, reports.get(0).get("reported_user_id"));
    }

    @Test
    public void postIsRepostedWithMyWords() throws Exception {
        String id = mSipho.post("Great catch!");
        ExtendedFeedItemActivity detail = open(id, "Great catch!");

        FeedSteps.row(list(detail), 0).findViewById(R.id.feeditem_repostbottom_icon).performClick();
        ShareFragment share = FeedSteps.dialog(AppTest.rotate(detail), ShareFragment.class);
        ((EditText) share.getDialog().findViewById(R.id.feeditem_postshare_et)).setText("Look at this");
        share.getDialog().findViewById(R.id.feeditem_postshare_repost).performClick();
        AppTest.waitFor("the repost", () -> mMe.call("API/Feed/GetUserFeed", "other_user_id", mMe.uid).toString().contains("Look at this"));
    }

    @Test
    public void anotherAuthorsTextInMyRepostOffersTranslation() throws Exception {
        String original = mSipho.post("Great catch!");
        String id = ((JSONObject) mMe.call("API/Feed/CreateFeedItem", "feeditem_id", original, "description", "Look")).getString("id");
        ExtendedFeedItemActivity detail = open(id, "Great catch!");

        View shared = FeedSteps.row(list(detail), 0).findViewById(R.id.feed_repost_text);
        assertEquals(View.VISIBLE, shared.findViewById(R.id.feeditem_translate_text).getVisibility());
    }

    @Test
    public void sharedPostTextIsEdited() throws Exception {
        String original = mSipho.post("Great catch!");
        String id = ((JSONObject) mMe.call("API/Feed/CreateFeedItem", "feeditem_id", original, "description", "Look")).getString("id");
        ExtendedFeedItemActivity detail = open(id, "Look");

        shadowOf(detail).clickMenuItem(R.id.menu_edit);
        PostShareActivity edit = AppTest.follow(detail, PostShareActivity.class);
        ((EditText) edit.findViewById(R.id.post_et)).setText("Look at that");
        edit.findViewById(R.id.toolbar_action).performClick();
        AppTest.waitFor("the edit", () -> "Look at that".equals(post(id).optString("description")));
    }
}
