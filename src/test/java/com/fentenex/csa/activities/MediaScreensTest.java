package com.fentenex.csa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.fentenex.core.model.FeedItem;
import com.fentenex.core.utility.exo.VideoTrackFragment;
import com.fentenex.csa.AccountSteps;
import com.fentenex.csa.AppTest;
import com.fentenex.csa.FeedSteps;
import com.fentenex.csa.R;
import com.fentenex.imageedit.EditImageActivity;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.MimeTypes;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import apiserver.StoreAccess;

/** The screens that show a post's media, stats pages and announcements. */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {

    private Application mApp;
    private FeedSteps.Person mSipho, mMe;
    private JSONObject mMedia;

    @Before
    public void setUp() throws Exception {
        mApp = AppTest.start();
        mSipho = FeedSteps.person("Sipho");
        mMedia = new JSONObject().put("id", "m1").put("width", 640).put("height", 480);
        FeedSteps.signInMember(mApp, "Thandi");
        mMe = FeedSteps.me(mApp);
    }

    /** The row of the home feed that shows the text, with the main screen it is on. */
    private View feedRow(String text, MainActivity[] main) {
        main[0] = AppTest.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        RecyclerView list = FeedSteps.tabList(main[0], FeedFragment.class, R.id.feed_recycler);
        AppTest.waitFor(text, () -> FeedSteps.rowTexts(list).contains(text));
        return FeedSteps.row(list, FeedSteps.rowWith(list, text));
    }

    @Test
    public void photoOpensInTheViewerAndIsLiked() throws Exception {
        String id = ((JSONObject) mSipho.call("API/Feed/CreateFeedItem", "media_type", 2, "description", "A photo", "media_data", mMedia)).getString("id");
        MainActivity[] main = new MainActivity[1];
        feedRow("A photo", main).findViewById(R.id.feeditem_image).performClick();
        PicturesDisplayActivity viewer = AppTest.follow(main[0], PicturesDisplayActivity.class);

        AppTest.waitFor("the like button", () -> viewer.findViewById(R.id.image_like) != null && viewer.findViewById(R.id.image_like).isShown());
        viewer.findViewById(R.id.image_like).performClick();
        AppTest.waitFor("the like", () -> ((JSONObject) mMe.call("API/feed/GetFeedItem", "id", id)).optBoolean("self_loved"));
    }

    @Test
    public void videoPostPlaysInTheVideoScreen() throws Exception {
        StoreAccess.putFile(AppTest.server(), mSipho.uid + "/feed/m1", Files.readAllBytes(Paths.get(getClass().getResource("/clip.mp4").toURI())));
        // The phone's H.264 decoder.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("video.avc.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat(MimeTypes.VIDEO_H264, 1920, 1080))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{avcBaseline()})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        mSipho.call("API/Feed/CreateFeedItem", "media_type", 5, "description", "A video", "media_data", mMedia, "video_duration", 12);
        MainActivity[] main = new MainActivity[1];
        ((ViewGroup) feedRow("A video", main).findViewById(R.id.feed_center)).getChildAt(0).performClick();
        VideoAdsActivity screen = AppTest.follow(main[0], VideoAdsActivity.class);
        Player player = ((PlayerView) screen.findViewById(R.id.videoads_playerview)).getPlayer();
        // The player's thread works on the device's clock, so time passes while it loads.
        AppTest.waitFor("playback", () -> {
            AccountSteps.pass(50);
            return player.isPlaying();
        });
        assertEquals(View.GONE, screen.findViewById(R.id.videoads_cast).getVisibility());

        screen.findViewById(R.id.exo_settings_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("video_track_dialog_fragment") instanceof VideoTrackFragment);
    }

    private static MediaCodecInfo.CodecProfileLevel avcBaseline() {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel42;
        return level;
    }

    @Test
    public void premiumVideoLinkOpensWithItsConversation() throws Exception {
        String id = ((JSONObject) mSipho.call("API/Feed/CreateFeedItem", "media_type", 5, "description", "Behind the scenes", "media_data", mMedia)).getString("id");
        mSipho.call("API/feed/CreateComment", "feeditem_id", id, "description", "Hello all");
        MainActivity main = AppTest.launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("csa://premium?feed_id=" + id + "&action=1")));
        VideoChatActivity chat = AppTest.follow(main, VideoChatActivity.class);
        android.widget.ListView messages = chat.findViewById(R.id.videochat_messages);
        AppTest.waitFor("the conversation", () -> messages.getAdapter().getCount() == 2);
        assertEquals("Behind the scenes", messages.getAdapter().getItem(0));
        assertEquals("Sipho: Hello all", messages.getAdapter().getItem(1));

        ((EditText) chat.findViewById(R.id.videochat_input)).setText("Hi Sipho");
        chat.findViewById(R.id.videochat_send).performClick();
        AppTest.waitFor("my message", () -> ((JSONObject) mMe.call("API/feed/GetFeedItem", "id", id)).optInt("total_comments") == 2);
    }

    @Test
    public void announcementFromAPushTapShowsAndFollowsItsLink() {
        Intent push = new Intent(mApp, MainActivity.class).putExtra("Type", 5).putExtra("attachment_type", "2")
                .putExtra("data", "<p>Gates open at noon</p>").putExtra("title", "Season opener").putExtra("text", "Tickets on sale")
                .putExtra("link_type", "15").putExtra("sender_nickname", "Summer League");
        MainActivity main = AppTest.launch(MainActivity.class, push);
        AnnouncementActivity announcement = AppTest.follow(main, AnnouncementActivity.class);
        assertTrue(AppTest.visibleTexts(announcement.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("Summer League", "Season opener", "Tickets on sale")));
        assertTrue(shadowOf((WebView) announcement.findViewById(R.id.announcement_webview)).getLastLoadData().data.contains("Gates open"));

        announcement.findViewById(R.id.announcement_action).performClick();
        Intent link = shadowOf(announcement).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("15", link.getStringExtra("link_type"));
    }

    @Test
    public void teamStatsOpenAndLinkToAPlayer() {
        ProfileTeamActivity team = AppTest.launch(ProfileTeamActivity.class, new Intent(mApp, ProfileTeamActivity.class).putExtra("TeamKey", "LIO"));
        AppTest.waitFor("the team", () -> team.findViewById(R.id.profile_stats_title).isShown());
        team.findViewById(R.id.profile_stats_title).performClick();
        StatsActivity stats = AppTest.follow(team, StatsActivity.class);
        WebView web = stats.findViewById(R.id.shop_webview);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith("teams/LIO/stats.html"));

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "csa://player?key=lio1"));
        ProfileActivity player = AppTest.follow(stats, ProfileActivity.class);
        AppTest.waitFor("the player", () -> FeedSteps.rowTexts(player.findViewById(R.id.profile_recycler)).contains("Sipho Ndlovu"));
    }

    @Test
    public void rssArticleOpensItsPage() {
        FeedItem item = new FeedItem();
        item.setId("rss1");
        item.setUrl("https://example.org/news/1");
        RSSActivity rss = AppTest.launch(RSSActivity.class, new Intent(mApp, RSSActivity.class).putExtra("FeedItem", item));
        WebView web = rss.findViewById(R.id.rss_webview);
        assertEquals("https://example.org/news/1", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pictureIsTurnedAndHandedBack() throws Exception {
        File file = new File(mApp.getCacheDir(), "pick.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        EditImageActivity edit = AppTest.launch(EditImageActivity.class, new Intent(mApp, EditImageActivity.class).putExtra("filePath", file.getPath()));
        edit.findViewById(R.id.editimage_rotate).performClick();
        edit.findViewById(R.id.editimage_done).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Bitmap turned = BitmapFactory.decodeFile(shadowOf(edit).getResultIntent().getStringExtra("AttachmentFile"));
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());
    }

    @Test
    public void badgesOpenFromAProfile() {
        ProfileActivity profile = AppTest.launch(ProfileActivity.class, new Intent(mApp, ProfileActivity.class)
                .putExtra("Profile", new com.fentenex.core.model.ProfileItem(mSipho.uid)));
        AppTest.waitFor("the profile", () -> FeedSteps.rowTexts(profile.findViewById(R.id.profile_recycler)).contains("Sipho"));
        FeedSteps.row(profile.findViewById(R.id.profile_recycler), 0).findViewById(R.id.profile_badges_lo).performClick();
        BadgeActivity badges = AppTest.follow(profile, BadgeActivity.class);
        assertTrue(badges.findViewById(R.id.badge_image1).isShown());
    }

    @Test
    public void paidStreamStaysLockedWithoutTheSubscription() throws Exception {
        // Only verified people may stream for pay; the stand-in is told Sipho is one.
        FeedSteps.verify(mSipho);
        mSipho.call("api/Live/StartStream", "description", "Paid talk", "is_paid", true);
        String id = ((JSONObject) mSipho.call("API/Feed/GetUserFeed", "other_user_id", mSipho.uid)).getJSONArray("feeds").getJSONObject(0).getString("id");

        MainActivity main = AppTest.launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("csa://premium?feed_id=" + id + "&action=1")));
        AppTest.waitFor("the subscriptions offered", () -> FentenexBaseActivity.mGeneralManager.getSubscriptions() != null);
        VideoChatActivity chat = AppTest.follow(main, VideoChatActivity.class);
        // The paid-content offer; the ads-free offer shares its layout.
        java.util.function.Supplier<android.view.View> offer = () -> org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && AppTest.visibleTexts(d.getWindow().getDecorView()).contains(chat.getString(R.string.content_dialog_title)))
                .map(d -> d.getWindow().getDecorView()).findFirst().orElse(null);
        AppTest.waitFor("the subscription dialog", () -> offer.get() != null);
        android.view.View dialog = offer.get();
        RecyclerView products = dialog.findViewById(R.id.dialog_subscribe_list);
        assertEquals(1, products.getAdapter().getItemCount());
        assertEquals(null, ((com.google.android.exoplayer2.ui.PlayerView) chat.findViewById(R.id.videochat_playerview)).getPlayer());
    }
}
