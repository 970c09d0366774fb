package com.fentenex.csa.activities;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.fentenex.core.model.FeedItem;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Expanded view of one feed item; a shared item is rendered into sharedCenterLo while taps on
 * centerLo act on it.
 */
public class ExtendedFeedItemActivity extends FentenexBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {
    private static final String TAG;

    private LinearLayout centerLo;
    private LinearLayout sharedCenterLo;

    private boolean canPlayVideo;
    /**
     * Activity-wide, so a shared video rebuilt after playback ended starts with "watch more"
     * already shown.
     */
    private boolean isVideoCompleted = false;
    private FeedItem mFeedItem;

    private int mProgress = 0;
    /**
     * Millisecond mark of the next 10 s progress event, always kept on a multiple of 10000.
     */
    private int mTimeJump = 0;
    /**
     * Milliseconds; taken from the feed item first, then replaced by the player's own duration
     * once it is ready.
     */
    private int videoDuration = 0;

    // Video Progress Time Analytics Event
    private Runnable currentPositionTracker = null;

    /**
     * Builds the shared video: with canPlayVideo a muted, autoplaying preview and a remaining-time
     * counter, otherwise a still image with a play or lock overlay. A tap on centerLo opens the
     * full ".mp4" in VideoAdsActivity.
     */
    private void buildSharedVideo(final FeedItem sharedFeedItem) {
        View videoView = View.inflate(this, R.layout.item_feed_video_extended, sharedCenterLo);
        final ImageView image = videoView.findViewById(R.id.feeditem_image);
        final ImageView imageOverlay = videoView.findViewById(R.id.feeditem_image_overlay);
        ImageView unlockedVideo = videoView.findViewById(R.id.feeditem_unlocked);
        final PlayerView playerView = videoView.findViewById(R.id.feeditem_video);
        final TextView videoPosition = videoView.findViewById(R.id.feeditem_video_position);
        final TextView watchMore = videoView.findViewById(R.id.feeditem_watchmore);
        // Restores the end-of-video state when the view is built again.
        watchMore.setVisibility((isVideoCompleted) ? View.VISIBLE : View.GONE);

        final DateFormat dateFormat = new SimpleDateFormat("mm:ss");
        final Handler handler = new Handler();

        // Full video, only handed to VideoAdsActivity on tap; the inline player plays the preview
        // below.
        final Uri movieurl = Uri.parse(mPreferenceManager.getString("s3_user_url", "") + sharedFeedItem.getUserId()
                + getURLRelParam(sharedFeedItem.getRelevance()) + sharedFeedItem.getMediaUrl() + ".mp4");

        // Streams in state 3 or 4 have an HLS preview
        final Uri movieurlPreview = Uri.parse(mPreferenceManager.getString("s3_user_url", "") + sharedFeedItem.getUserId()
                + getURLRelParam(sharedFeedItem.getRelevance()) + sharedFeedItem.getMediaUrl()
                + (sharedFeedItem.getStreamState() != 3 && sharedFeedItem.getStreamState() != 4 ? "_preview.mp4" : "_preview.m3u8"));

        FrameLayout.LayoutParams layoutParams = null;
        // Screen width, not parent width, sizes the media box. With a 1080 px wide screen: code 3
        // gives 1080x810, code 1 gives 1080x1404, anything else a 1080x1080 square.
        switch (calcRatio(sharedFeedItem.getMediaWidth(), sharedFeedItem.getMediaHeight())) {
            case 3:
                int widthMatchParent = Resources.getSystem().getDisplayMetrics().widthPixels;
                layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (0.75 * widthMatchParent));
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                break;
            case 1:
                int heightPort = Resources.getSystem().getDisplayMetrics().widthPixels;
                int widthPort = Resources.getSystem().getDisplayMetrics().widthPixels;
                // Both sides come from the screen width, so the height is 1.3 times the width.
                layoutParams = new FrameLayout.LayoutParams(widthPort, (int) (1.3 * heightPort));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                break;
            default:
                int widthDefault = Resources.getSystem().getDisplayMetrics().widthPixels;
                layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, widthDefault);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        unlockedVideo.setVisibility(sharedFeedItem.isPaidContent() && GeneralManager.IS_CONTENTFREE
                ? View.VISIBLE : View.GONE);

        // The same layoutParams go to the player here and to the still image in the else branch,
        // so both modes take the same size.
        if (canPlayVideo) {
            playerView.setVisibility(View.VISIBLE);
            image.setVisibility(View.GONE);
            imageOverlay.setVisibility(View.GONE);
            playerView.setLayoutParams(layoutParams);
            //Exoplayer
            final SimpleExoPlayer mPlayer;

            mPlayer = getExoPlayerForUri(this, movieurlPreview);
            mPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
            // Preview starts playing at once without sound and stops at the end rather than
            // looping.
            mPlayer.setVolume(0f);
            mPlayer.setPlayWhenReady(true);
            playerView.requestFocus();
            playerView.setPlayer(mPlayer);
            playerView.setControllerHideDuringAds(true);

            mPlayer.addListener(new Player.EventListener() {
                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }

                @Override
                public void onSeekProcessed() {

                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                }

                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {

                }

                @Override
                public void onPositionDiscontinuity(int reason) {

                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    Log.i(TAG, "onPlayerStateChanged playbackState=" + playbackState);
                    switch (playbackState) {
                        case Player.STATE_ENDED:
                            // Decided by mFeedItem's type and state, not the shared item's. Items
                            // of type 24 in stream state 1, 2 or 5 restart from the start; every
                            // other item ends with "watch more" and the overlay shown.
                            if (mFeedItem.getMediaType() == 24) {
                                if (mFeedItem.getStreamState() == 5 ||
                                        mFeedItem.getStreamState() == 2 ||
                                        mFeedItem.getStreamState() == 1) {
                                    mPlayer.seekTo(0);
                                } else {
                                    isVideoCompleted = true;
                                    watchMore.setVisibility(View.VISIBLE);
                                    imageOverlay.setVisibility(View.VISIBLE);
                                }
                            } else {
                                isVideoCompleted = true;
                                watchMore.setVisibility(View.VISIBLE);
                                imageOverlay.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Player.STATE_IDLE:
                            break;
                        case Player.STATE_BUFFERING:
                            break;
                        case Player.STATE_READY:
                            // Overrides the duration taken from the feed item, so the countdown
                            // follows the file actually loaded.
                            videoDuration = (int) playerView.getPlayer().getDuration();
                            videoPosition.setText(dateFormat.format(videoDuration));

                            // The field is read when READY arrives, after the runnable further
                            // down has been assigned to it.
                            handler.post(currentPositionTracker);
                            break;
                    }
                }
            });

            // A duration of 0 or less hides the time label.
            if (mFeedItem.getVideoDuration() > 0) {
                videoDuration = mFeedItem.getVideoDuration();
                videoPosition.setVisibility(View.VISIBLE);
                videoPosition.setText(dateFormat.format(videoDuration));
            } else {
                videoPosition.setVisibility(View.GONE);
            }

            // Video Progress Time Analytics Event
            currentPositionTracker = new Runnable() {
                @Override
                public void run() {
                    // The tick stops rescheduling itself once the view has no player.
                    if (playerView != null && playerView.getPlayer() != null) {
                        long position = playerView.getPlayer().getCurrentPosition();

                        // Negative positions count as 0, so buckets start at 0.
                        long progress = Math.max(0, position);

                        // After a jump forward, snap to the 10 s mark just below. Example:
                        // progress 37500 with mTimeJump 20000 gives 30000. A jump backward leaves
                        // mTimeJump ahead, so no event fires until playback reaches it again.
                        if (progress > (mTimeJump + 10000))
                            mTimeJump = (int) (progress / 10000) * 10000;

                        mProgress = (int) progress;

                        // With one tick a second, each mark falls inside this ±1 s window once.
                        // Example: progress 40200 against 40000 sends an event for 40000, then the
                        // next target is 50000.
                        if (Math.abs(progress - mTimeJump) < 1000) {
                            googleAnalyticsSendVideoEvent("Video_Progress_Time", "Post", mFeedItem.getId(), mFeedItem.getMediaUrl(), mFeedItem.isLive() ? "Live" : "Recorded",
                                    "Auto_Play", videoDuration, mTimeJump);

                            mTimeJump = mTimeJump + 10000;
                        }

                        // Shows time left, formatted as mm:ss from milliseconds. Example: 95000 -
                        // 20000 = 75000 shows "01:15". An hour or more wraps, since the pattern
                        // has no hour field.
                        long remain = videoDuration - progress;
                        videoPosition.setText(dateFormat.format(remain));

                        // Self-rescheduling at 1 s. Each call from the READY state starts another
                        // chain on the same handler.
                        handler.postDelayed(currentPositionTracker, 1000);
                    }
                }
            };
        } else {
            playerView.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);
            imageOverlay.setVisibility(View.VISIBLE);
            imageOverlay.setImageResource((sharedFeedItem.isPaidContent() && !GeneralManager.IS_CONTENTFREE) ?
                    R.drawable.ic_lock_on_video : R.drawable.ic_play_on_video);
            image.setLayoutParams(layoutParams);

            // Placeholder is shown at once, before Glide starts its request.
            image.setImageResource(R.drawable.bg_placeholder_loading);
            GlideApp.with(this).asDrawable()
                    .error(R.drawable.bg_missing_img)
                    .placeholder(R.drawable.bg_placeholder_loading)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                    .load(mPreferenceManager.getString("s3_user_url", "") + sharedFeedItem.getUserId() + getURLRelParam(sharedFeedItem.getRelevance()) + sharedFeedItem.getMediaUrl() + getURLEnding(sharedFeedItem.getMediaType(), true)).into(image);
        }

        // Attached to centerLo, not sharedCenterLo, so a tap anywhere in the main center area
        // opens the shared video.
        centerLo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Google Analytics Event
                googleAnalyticsSendEvent("Feed", "VideoClicked", null);

                // Increase View Counter
                sharedFeedItem.setViewsNumber(sharedFeedItem.getViewsNumber() + 1);

                // Start Video Ad Activity
                Intent intent = new Intent(ExtendedFeedItemActivity.this, VideoAdsActivity.class);
                // The outer item and its id travel with the intent, while the URL, media id and
                // live flag come from the shared item.
                intent.putExtra("FeedItem", mFeedItem);
                intent.putExtra("VideoUrl", movieurl.toString());
                intent.putExtra("MediaId", sharedFeedItem.getMediaUrl());
                intent.putExtra("FeedItemId", mFeedItem.getId());
                intent.putExtra("IsLive", sharedFeedItem.isLive());
                intent.putExtra("Type", 1);
                intent.putExtra("Origin", "Post");
                startActivity(intent);
            }
        });

        // Has to run after the listener above, because setting it replaces that listener; paid
        // items then give guests onGuestClickListener.
        if (GeneralManager.isGuest && sharedFeedItem.isPaidContent()) {
            centerLo.setOnClickListener(onGuestClickListener);
        }
    }

    /**
     * Link post. Without a user id or media URL the image path can't be built, so the image and
     * overlay are hidden. Type 3 opens YoutubeVideoActivity, any other type opens the URL with
     * ACTION_VIEW.
     */
    private void buildUrl() {
        View view = View.inflate(this, R.layout.item_feed_url, centerLo);

        // Center view
        final ImageView image = view.findViewById(R.id.feeditem_image);
        final ImageView overlay = view.findViewById(R.id.feeditem_image_overlay);
        ImageView icon = view.findViewById(R.id.feeditem_image_url_icon);
        TextView text = view.findViewById(R.id.feeditem_text);
        TextView textUrl = view.findViewById(R.id.feeditem_text_url);

        // Url image
        if (TextUtils.isEmpty(mFeedItem.getUserId()) || TextUtils.isEmpty(mFeedItem.getMediaUrl())) {
            image.setVisibility(View.GONE);
            overlay.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            final String urlMedia = mPreferenceManager.getString("s3_user_url", "") + mFeedItem.getUserId()
                    + getURLRelParam(mFeedItem.getRelevance()) + mFeedItem.getMediaUrl() + getURLEnding(mFeedItem.getMediaType(), true);

            GlideApp.with(ExtendedFeedItemActivity.this)
                    .asDrawable()
                    .error(R.drawable.bg_missing_img)
                    .placeholder(R.drawable.bg_placeholder_loading)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                    .load(urlMedia)
                    .into(image);
            // The play overlay is shown only for type 3.
            overlay.setVisibility(mFeedItem.getMediaType() == 3 ? View.VISIBLE : View.GONE);
        }

        // url icon
        icon.setImageResource((mFeedItem.getMediaType() == 3 ?
                R.drawable.ic_post_youtube_logo : R.drawable.ic_post_link));

        // Text
        text.setText(mFeedItem.getMediaTitle());

        // Text Url
        textUrl.setText(mGeneralManager.getBaseUrl(mFeedItem.getUrl()), TextView.BufferType.SPANNABLE);

        // On click
        centerLo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 3 also picks the logo icon above, so icon and click target always agree.
                if (mFeedItem.getMediaType() == 3) {
                    // Google Analytics Event
                    googleAnalyticsSendEvent("Feed", "YoutubeClicked", null);

                    Intent intent = new Intent(ExtendedFeedItemActivity.this, YoutubeVideoActivity.class);
                    intent.putExtra("Url", mFeedItem.getUrl());
                    // The activity is started only when isIntentValid accepts the intent;
                    // otherwise the tap does nothing beyond the analytics event.
                    if (mGeneralManager.isIntentValid(intent))
                        startActivity(intent);
                } else {
                    // Google Analytics Event
                    googleAnalyticsSendEvent("Feed", "LinkClicked", null);

                    Intent webIntent = new Intent(Intent.ACTION_VIEW);
                    webIntent.setData(Uri.parse(mFeedItem.getUrl()));
                    if (mGeneralManager.isIntentValid(webIntent))
                        startActivity(webIntent);
                }
            }
        });
    }

    /**
     * Same as buildUrl but for the shared item, inflated into sharedCenterLo. Its click listener
     * still goes on centerLo and replaces any listener set there before.
     */
    private void buildSharedUrl(final FeedItem sharedFeedItem) {
        View view = View.inflate(this, R.layout.item_feed_url, sharedCenterLo);

        // Center view
        final ImageView image = view.findViewById(R.id.feeditem_image);
        final ImageView overlay = view.findViewById(R.id.feeditem_image_overlay);
        ImageView icon = view.findViewById(R.id.feeditem_image_url_icon);
        TextView text = view.findViewById(R.id.feeditem_text);
        TextView textUrl = view.findViewById(R.id.feeditem_text_url);

        // Url image
        if (TextUtils.isEmpty(sharedFeedItem.getUserId()) || TextUtils.isEmpty(sharedFeedItem.getMediaUrl())) {
            image.setVisibility(View.GONE);
            overlay.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            final String urlMedia = mPreferenceManager.getString("s3_user_url", "") + sharedFeedItem.getUserId()
                    + getURLRelParam(sharedFeedItem.getRelevance()) + sharedFeedItem.getMediaUrl() + getURLEnding(sharedFeedItem.getMediaType(), true);

            GlideApp.with(ExtendedFeedItemActivity.this)
                    .asDrawable()
                    .error(R.drawable.bg_missing_img)
                    .placeholder(R.drawable.bg_placeholder_loading)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                    .load(urlMedia)
                    .into(image);
            overlay.setVisibility(sharedFeedItem.getMediaType() == 3 ? View.VISIBLE : View.GONE);
        }

        // url icon
        icon.setImageResource((sharedFeedItem.getMediaType() == 3 ?
                R.drawable.ic_post_youtube_logo : R.drawable.ic_post_link));

        // Text
        text.setText(sharedFeedItem.getMediaTitle());

        // Text Url
        textUrl.setText(mGeneralManager.getBaseUrl(sharedFeedItem.getUrl()), TextView.BufferType.SPANNABLE);

        // On click
        centerLo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sharedFeedItem.getMediaType() == 3) {
                    // Google Analytics Event
                    googleAnalyticsSendEvent("Feed", "YoutubeClicked", null);

                    Intent intent = new Intent(ExtendedFeedItemActivity.this, YoutubeVideoActivity.class);
                    intent.putExtra("Url", sharedFeedItem.getUrl());
                    if (mGeneralManager.isIntentValid(intent))
                        startActivity(intent);
                } else {
                    // Google Analytics Event
                    googleAnalyticsSendEvent("Feed", "LinkClicked", null);

                    Intent webIntent = new Intent(Intent.ACTION_VIEW);
                    webIntent.setData(Uri.parse(sharedFeedItem.getUrl()));
                    if (mGeneralManager.isIntentValid(webIntent))
                        startActivity(webIntent);
                }
            }
        });
    }

}
