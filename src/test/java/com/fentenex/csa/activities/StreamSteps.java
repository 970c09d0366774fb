package com.fentenex.csa.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.fentenex.core.model.ConversationMessage;
import com.fentenex.csa.AppTest;
import com.fentenex.csa.LiveSteps;
import com.fentenex.csa.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The live-stream steps the stream tests share: two users on two phones in one process, the
 * one not at the phone with the screen in the background. HOST and FAN are their phone
 * numbers.
 */
final class StreamSteps {

    static final String HOST = "+15550101", FAN = "+15550102";

    private StreamSteps() {
    }

    /**
     * The signed-in user's way to the live stream's setup: the post screen (which text shared
     * into the app opens) offers going live.
     */
    static StreamSetupActivity setup() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "");
        PostActivity post = LiveSteps.follow(LiveSteps.open(MainActivity.class, share).get(), PostActivity.class).get();
        post.findViewById(R.id.post_go_live).performClick();
        return LiveSteps.follow(post, StreamSetupActivity.class).get();
    }

    /** Configures a stream with this title and goes live with it. */
    static StreamActivity goLive(String title) {
        StreamSetupActivity setup = setup();
        setup.<EditText>findViewById(R.id.streamsetup_title).setText(title);
        setup.findViewById(R.id.streamsetup_next).performClick();
        return goLive(LiveSteps.follow(setup, StreamActivity.class).get());
    }

    /** Taps Go Live, lets the 5 s countdown run and waits until the stream is on air. */
    static StreamActivity goLive(StreamActivity host) {
        host.findViewById(R.id.live_golive).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        AppTest.waitFor("the stream on air", () -> host.config().mChannel != null
                && host.findViewById(R.id.live_live).getVisibility() == View.VISIBLE);
        return host;
    }

    /** The signed-in user opens the stream post with this text from the home feed. */
    static StreamActivity watchFromTheFeed(String text) {
        Intent start = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = LiveSteps.open(MainActivity.class, start).get();
        RecyclerView feed = main.findViewById(R.id.feed_recycler);
        AppTest.waitFor("the feed", () -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 0);
        LiveSteps.openFeedPost(feed, text);
        return LiveSteps.follow(main, StreamActivity.class).get();
    }

    /** Sends the text from the stream's chat field. */
    static void sendChat(StreamActivity screen, String text) {
        LiveSteps.send(screen, R.id.live_edittext, text, R.id.live_send_button);
    }

    /** The texts of the stream's chat messages, newest first. */
    static List<String> chatTexts(StreamActivity screen) {
        List<String> texts = new ArrayList<>();
        for (Object m : screen.mConversationMessages.getGroupMessages()) {
            texts.add(((ConversationMessage) m).getText());
        }
        return texts;
    }

    /** Whether the frame shows a video view (the layout's own overlays aside). */
    static boolean showsVideo(StreamActivity screen, int frame) {
        ViewGroup group = screen.findViewById(frame);
        for (int i = 0; i < group.getChildCount(); i++) if (group.getChildAt(i) instanceof SurfaceView) return true;
        return false;
    }

    /** Sends the screen to the background, as when the other phone's user takes over. */
    static void background(StreamActivity screen) {
        LiveSteps.controllerOf(screen).pause().stop();
    }
}
