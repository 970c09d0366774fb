package com.fentenex.csa.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.fentenex.core.model.Comment;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.SubscriptionsState;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.utility.KeyboardUtils;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.csa.R;
import com.fentenex.csa.listeners.FentenexExoplayerAnalyticsListener;
import com.fentenex.csa.managers.GeneralManager;

import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The premium video screen: plays a post's video (a chat video, or a recorded stream) with the
 * post's conversation below it, where the user can write. It is started with the extras VideoUrl,
 * FeedItem, MediaId and FeedItemId, or from a link or notification with FeedItemId alone; the post
 * is then fetched and the video URL built from it. Paid content stays locked behind the
 * content-free dialog, other videos may be preceded by an interstitial.
 */
public class VideoChatActivity extends FentenexBaseActivity {

    private static final String TAG = VideoChatActivity.class.getSimpleName();

    private Toolbar mToolbar;
    private TextView mToolbarText;
    private PlayerView mPlayerView;
    private ProgressBar mProgressBar;
    private ListView mMessages;
    private EditText mInput;
    private Button mSend;

    private ArrayAdapter<String> mMessagesAdapter;
    private SimpleExoPlayer mPlayer;

    private FeedItem mFeedItem;
    private String mVideoUrl, mFeedItemId, mMediaId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videochat);

        handleIntent();
        if (isFinishing()) {
            return;
        }
        initUI();
        initButtons();

        if (mFeedItem != null) {
            showFeedItem();
        }
        // The post is fetched in any case, for its latest conversation.
        mDataManager.requestFeedItem(mFeedItemId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAnalyticsSendScreen("/m/VideoChat/");
    }

    @Override
    protected void onPause() {
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(false);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FeedItem feedItem) {
        if (feedItem == null || !TextUtils.equals(feedItem.getId(), mFeedItemId)) return;
        boolean isFirst = mFeedItem == null;
        mFeedItem = feedItem;
        if (isFirst) {
            showFeedItem();
        } else {
            showMessages();
        }
    }

    /**
     * The comment sent from this screen comes back with its server id once it is saved.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Comment comment) {
        if (comment == null || mFeedItem == null || !TextUtils.equals(comment.getFeedItemId(), mFeedItemId)) return;
        if (mFeedItem.getComments() == null) {
            mFeedItem.setComments(new ArrayList<>());
        }
        mFeedItem.getComments().add(comment);
        showMessages();
        mInput.setText("");
        mSend.setEnabled(true);
    }

    /**
     * A sticky subscription receives the last SubscriptionsState as soon as it registers, so an
     * unlocked state starts the locked video right away.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(SubscriptionsState event) {
        if (GeneralManager.IS_CONTENTFREE && mVideoUrl != null) {
            play();
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(SystemEvent event) {
        if (event.getEvent() == 72) {
            // The post was removed or is not found.
            showGeneralDialog(getString(R.string.post_has_been_removed), null, getString(R.string.ok), null, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, null, true);
        }
        super.onMessageEvent(event);
    }

    private void handleIntent() {
        Intent intent = getIntent();
        if (intent.hasExtra("FeedItem")) {
            mFeedItem = (FeedItem) intent.getSerializableExtra("FeedItem");
        }
        mVideoUrl = intent.getStringExtra("VideoUrl");
        mMediaId = intent.getStringExtra("MediaId");
        mFeedItemId = intent.getStringExtra("FeedItemId");
        if (mFeedItemId == null && mFeedItem != null) {
            mFeedItemId = mFeedItem.getId();
        }
        if (TextUtils.isEmpty(mFeedItemId)) {
            Log.e(TAG, "No post to show, finishing");
            finish();
        }
    }

    private void initUI() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarText = (TextView) findViewById(R.id.toolbar_title);
        mPlayerView = (PlayerView) findViewById(R.id.videochat_playerview);
        mProgressBar = (ProgressBar) findViewById(R.id.videochat_pb);
        mMessages = (ListView) findViewById(R.id.videochat_messages);
        mInput = (EditText) findViewById(R.id.videochat_input);
        mSend = (Button) findViewById(R.id.videochat_send);

        mMessagesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        mMessages.setAdapter(mMessagesAdapter);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void initButtons() {
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (GeneralManager.isGuest) {
                    showGuestDialog();
                    return;
                }
                String text = mInput.getText().toString().trim();
                if (mFeedItem == null || TextUtils.isEmpty(text)) return;
                googleAnalyticsSendEvent("VideoChat", "Comment", mFeedItemId);
                KeyboardUtils.hideKeyboard(VideoChatActivity.this);
                Comment comment = new Comment(text, mPreferenceManager.getString("user_nickname", ""),
                        mPreferenceManager.getString("uid", ""), mPreferenceManager.getString("picture_id", ""),
                        mPreferenceManager.getString("country_code", ""), TimeFormats.FORMATTERUTC.format(new Date()),
                        null, 0, false);
                comment.setFeedItemId(mFeedItemId);
                mSend.setEnabled(false);
                mDataManager.requestComment(mFeedItem, comment, null);
            }
        });
    }

    /**
     * Shows the post once it is known: its title, its conversation and its video.
     */
    private void showFeedItem() {
        mToolbarText.setText(mFeedItem.getUserName());
        if (mMediaId == null) {
            mMediaId = mFeedItem.getMediaUrl();
        }
        if (mVideoUrl == null) {
            // The same address the feed builds for a post's video.
            mVideoUrl = mPreferenceManager.getString("s3_user_url", "") + mFeedItem.getUserId()
                    + getURLRelParam(mFeedItem.getRelevance()) + mFeedItem.getMediaUrl()
                    + ((mFeedItem.getStreamState() == 3 || mFeedItem.getStreamState() == 4) ? ".m3u8" : ".mp4");
        }
        showMessages();

        if (mFeedItem.isPaidContent() && !GeneralManager.IS_CONTENTFREE) {
            // No player exists until the subscription arrives; a failed purchase closes this
            // screen.
            showContentFreeDialog(true);
        } else {
            mGeneralManager.showInterstitialAd(new Runnable() {
                @Override
                public void run() {
                    play();
                }
            }, !GeneralManager.IS_ADSFREE && !mFeedItem.isAdFree() && mPreferenceManager.getBoolean("interstitial_video_chat_enabled", true));
        }
    }

    private void showMessages() {
        mMessagesAdapter.clear();
        if (!TextUtils.isEmpty(mFeedItem.getDescription())) {
            mMessagesAdapter.add(mFeedItem.getDescription());
        }
        if (mFeedItem.getComments() != null) {
            for (Comment comment : mFeedItem.getComments()) {
                mMessagesAdapter.add(comment.getUserName() + ": " + comment.getDescription());
            }
        }
    }

    /**
     * Creates the player on first use and starts it.
     */
    private void play() {
        if (mPlayer == null) {
            initPlayer();
        }
        mPlayer.setPlayWhenReady(true);
    }

    private void initPlayer() {
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, getString(R.string.app_name)));
        // Streams are served as HLS, recorded videos as files.
        MediaSource mediaSource = mVideoUrl.endsWith(".m3u8") ?
                new HlsMediaSource.Factory(dataSourceFactory).setAllowChunklessPreparation(true).createMediaSource(Uri.parse(mVideoUrl)) :
                new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(mVideoUrl));
        mPlayer = getExoPlayerForMediaSource(this, mediaSource);
        mPlayer.addListener(new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        });
        mPlayer.addAnalyticsListener(new FentenexExoplayerAnalyticsListener(this, mPlayer, "VideoChat", mFeedItemId, mMediaId, mFeedItem.isLive(), true));
        mPlayerView.setPlayer(mPlayer);
    }
}
