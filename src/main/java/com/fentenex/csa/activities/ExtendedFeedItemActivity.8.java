package com.fentenex.csa.activities;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.StreamItem;
import com.fentenex.csa.R;
import com.fentenex.csa.managers.GeneralManager;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class ExtendedFeedItemActivity extends FentenexBaseActivity implements QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager{


    final static private String TAG;

    private LinearLayout centerLo;
    private FeedItem mFeedItem;

    private boolean canPlayVideo;
    private boolean isVideoCompleted=false;

    private int mProgress=0,mTimeJump=0;
    private int videoDuration=0;
    private Runnable currentPositionTracker=null;

    /*
     * Builds the video area of the feed item: picks the preview and full media URLs and the
     * layout size, starts the muted preview player or shows the preview image, and sets up
     * the click handling.
     */
    private void buildVideo() {



        // With a non-null root, View.inflate attaches the layout to centerLo and returns centerLo
        // itself. The lookups below therefore search the whole container.
        View view = View.inflate(this, R.layout.item_feed_video_extended, centerLo);
        final ImageView imageView = view.findViewById(R.id.feeditem_image);
        final TextView liveText=view.findViewById(R.id.feeditem_liveText);
        final ImageView playPauseButton=view.findViewById(R.id.feeditem_image_overlay);
        final ImageView unLocked = view.findViewById(R.id.feeditem_unlocked);
        final PlayerView playerView = view.findViewById(R.id.feeditem_video);
        final TextView videoPosition=view.findViewById(R.id.feeditem_video_position);
        final TextView watchMore=view.findViewById(R.id.feeditem_watchmore);
        final DateFormat videoPositionFormatter=new SimpleDateFormat("mm:ss");
        final Handler handler = new Handler();

        liveText.setVisibility(GONE);
        watchMore.setVisibility(isVideoCompleted ? VISIBLE : GONE);

        Uri uri;
        // Left null only for type 24 in state 3 when the item is not live. Every other branch
        // assigns it.
        Uri finalMovieUrl=null;

        FrameLayout.LayoutParams params;
        if(mFeedItem.getMediaType()== 24){
            switch(mFeedItem.getStreamState()){
                case 3:{
                    if(mFeedItem.isLive()){
                        uri=Uri.parse("asset:///feed_live.mp4");
                        finalMovieUrl=uri;
                    }else{
                        uri= Uri.parse(FentenexBaseActivity.mPreferenceManager.getString("s3_user_url","")+mFeedItem.getUserId()+ FentenexBaseActivity.getURLRelParam(mFeedItem.getRelevance())+mFeedItem.getMediaUrl()+".m3u8");
                        liveText.setVisibility(VISIBLE);
                    }
                    break;
                }
                case 5:{
                    uri=Uri.parse("asset:///feed_live_ended.mp4");
                    finalMovieUrl=uri;
                    break;
                }
                case 4:{
                    uri= Uri.parse(FentenexBaseActivity.mPreferenceManager.getString("s3_user_url","")+mFeedItem.getUserId()+ FentenexBaseActivity.getURLRelParam(mFeedItem.getRelevance())+mFeedItem.getMediaUrl()+".m3u8");
                    liveText.setVisibility(VISIBLE);
                    finalMovieUrl=uri;
                    break;
                }
                default:{
                    uri=Uri.parse("asset:///feed_live.mp4");
                    finalMovieUrl=uri;
                }
            }
            // Height is 0.75 of the screen width. A 1080 px wide screen gives 810 px.
            params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)((double)Resources.getSystem().getDisplayMetrics().widthPixels*0.75));

        }else{
            // Preview and full URLs share the same base and differ only in suffix. States 3 and 4
            // get HLS (.m3u8) and every other state gets MP4. For mediaUrl "abc" in state 4 this
            // gives "abc_preview.m3u8" and "abc.m3u8".
            uri= Uri.parse(FentenexBaseActivity.mPreferenceManager.getString("s3_user_url","")+mFeedItem.getUserId()+ FentenexBaseActivity.getURLRelParam(mFeedItem.getRelevance())+mFeedItem.getMediaUrl()+(mFeedItem.getStreamState()!=3 && mFeedItem.getStreamState()!=4 ? "_preview.mp4" : "_preview.m3u8"));
            finalMovieUrl= Uri.parse(FentenexBaseActivity.mPreferenceManager.getString("s3_user_url","")+mFeedItem.getUserId()+ FentenexBaseActivity.getURLRelParam(mFeedItem.getRelevance())+mFeedItem.getMediaUrl()+(mFeedItem.getStreamState()!=3 && mFeedItem.getStreamState()!=4 ? ".mp4" : ".m3u8"));
            int ratio=calcRatio(mFeedItem.getMediaWidth(), mFeedItem.getMediaHeight());



            switch (ratio) {
                case 1:{
                    // Ratio 1 uses a fixed width and a height of 1.3 × width, so 1080 px gives
                    // 1404 px.
                    params=new FrameLayout.LayoutParams(Resources.getSystem().getDisplayMetrics().widthPixels, (int)((double)Resources.getSystem().getDisplayMetrics().widthPixels*1.3));
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    break;
                }
                case 3:{
                    params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)((double)Resources.getSystem().getDisplayMetrics().widthPixels*0.75));
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    break;
                }
                default:{
                    // Any ratio other than 1 or 3 gets a square area: 1080 × 1080 on a 1080 px
                    // screen.
                    params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Resources.getSystem().getDisplayMetrics().widthPixels);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }


            }

        }
        // Paid content shows a lock unless content is free. When content is free, paid items show
        // the unlocked badge instead.
        playPauseButton.setImageResource(mFeedItem.isPaidContent() && !GeneralManager.IS_CONTENTFREE ? R.drawable.ic_lock_on_video : R.drawable.ic_play_on_video);
        unLocked.setVisibility(mFeedItem.isPaidContent() && GeneralManager.IS_CONTENTFREE ? VISIBLE : View.GONE);

        if(canPlayVideo){
            playerView.setVisibility(VISIBLE);;
            imageView.setVisibility(GONE);
            // While the preview plays, the overlay stays visible only for locked paid content.
            playPauseButton.setVisibility(mFeedItem.isPaidContent() && !GeneralManager.IS_CONTENTFREE ? VISIBLE : GONE);
            playerView.setLayoutParams(params);
            imageView.setLayoutParams(params);
            BaseMediaSource videoSource;
            // Stream states 3 and 4 are played through the HLS source. Every other state uses a
            // progressive source.
            if(mFeedItem != null && (mFeedItem.getStreamState() == 3 || mFeedItem.getStreamState() == 4)) {
                String userAgent = getString(R.string.app_name);
                DefaultDataSourceFactory dataSourceFactory =
                        new DefaultDataSourceFactory(this, userAgent);
                videoSource = new HlsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(uri);
            } else
            {
                String userAgent = getString(R.string.app_name);
                DefaultDataSourceFactory dataSourceFactory =
                        new DefaultDataSourceFactory(this, userAgent);
                videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(uri);
            }

            SimpleExoPlayer mPlayer=getExoPlayerForMediaSource(this,videoSource);

            // The preview starts muted and plays once. Looping for selected stream states is done
            // by hand in STATE_ENDED.
            mPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
            mPlayer.setVolume(0f);
            mPlayer.setPlayWhenReady(true);
            playerView.requestFocus();
            playerView.setPlayer(mPlayer);
            playerView.setControllerHideDuringAds(true);

            mPlayer.addListener(new Player.EventListener() {
                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    Log.i(TAG, "onPlayerStateChanged playbackState="+playbackState);
                    switch(playbackState) {
                        case Player.STATE_BUFFERING:
                            break;
                        case Player.STATE_ENDED:
                            // Type 24 items in states 5, 2 or 1 loop by seeking back to the start.
                            // Every other item marks the video as completed and shows the
                            // watch-more text and the play overlay.
                            if(mFeedItem.getMediaType()== 24 &&(mFeedItem.getStreamState() == 5 || mFeedItem.getStreamState() == 2 || mFeedItem.getStreamState() == 1)){
                                // restart the preview from the beginning
                                mPlayer.seekTo(0);

                            }else {
                                // Kept in a field so that a later rebuild shows watch-more
                                // straight away.
                                isVideoCompleted=true;
                                watchMore.setVisibility(VISIBLE);
                                playPauseButton.setVisibility(VISIBLE);
                            }
                            break;
                        case Player.STATE_IDLE:
                            break;
                        case Player.STATE_READY:
                            // Each READY resets the duration from the item and starts the position
                            // tracker.
                            videoDuration=mFeedItem.getVideoDuration();
                            videoPosition.setText(videoPositionFormatter.format(videoDuration));
                            handler.post(currentPositionTracker);
                            break;
                        default:
                    }
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {

                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {

                }

                @Override
                public void onPositionDiscontinuity(int reason) {

                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }

                @Override
                public void onSeekProcessed() {

                }
            });

            // The duration label is only shown when the item reports a positive duration.
            if(mFeedItem.getVideoDuration()>0){
                videoDuration=mFeedItem.getVideoDuration();
                videoPosition.setVisibility(VISIBLE);
                videoPosition.setText(videoPositionFormatter.format(videoDuration));
            }else{
                videoPosition.setVisibility(GONE);
            }

            // updates the remaining time every second and reports progress every 10 seconds
            currentPositionTracker = new Runnable() {
                @Override
                public void run() {
                        if (playerView != null && playerView.getPlayer() != null) {
                        // Clamps a negative position to 0, so the progress and remaining-time
                        // arithmetic below never works from a negative value.
                        long currentPosition = Math.max(0,playerView.getPlayer().getCurrentPosition());

                            if(currentPosition> (10* DateUtils.SECOND_IN_MILLIS)+mTimeJump) {
                                // Snaps mTimeJump down to the last 10 s mark once playback has
                                // passed it by more than 10 s, e.g. after a seek. At 23400 ms with
                                // mTimeJump 0 it becomes 20000. No event fires then, because 3400
                                // ms is not within one second of the mark.
                                mTimeJump=(int)(currentPosition/(10* DateUtils.SECOND_IN_MILLIS))*10*(int) DateUtils.SECOND_IN_MILLIS;
                            }
                            mProgress = (int) currentPosition;
                            // An event fires only when a one-second tick lands within 1 s of the
                            // pending mark, and the mark then moves on 10 s. With mTimeJump 0, a
                            // tick at 400 ms reports 0 and sets the mark to 10000. A tick at 10300
                            // ms reports 10000 and sets it to 20000.
                            if(Math.abs(currentPosition - mTimeJump)<DateUtils.SECOND_IN_MILLIS){
                                googleAnalyticsSendVideoEvent("Video_Progress_Time","Post",mFeedItem.getId(),mFeedItem.getMediaUrl(),mFeedItem.isLive()?"Live":"Recorded", "Auto_Play",videoDuration,mTimeJump);
                                mTimeJump+=(10* DateUtils.SECOND_IN_MILLIS);
                            }

                            // Shows the remaining time, duration minus position, through the mm:ss
                            // formatter. For example, 95000 - 20000 = 75000 ms shows as 01:15.
                            videoPosition.setText(videoPositionFormatter.format(videoDuration-currentPosition));

                            // Reschedules itself every second for as long as playerView still has
                            // a player. Removing the player from the view ends the chain.
                            handler.postDelayed(currentPositionTracker, DateUtils.SECOND_IN_MILLIS);
                        }
                    }
                };

        }else{
            playerView.setVisibility(GONE);
            imageView.setVisibility(VISIBLE);
            playPauseButton.setVisibility(VISIBLE);
            imageView.setLayoutParams(params);
            imageView.setImageResource(R.drawable.bg_placeholder_loading);
            // Without playback, the placeholder is shown first, then the still image is loaded
            // with the URL ending from getURLEnding(mediaType, true).
            GlideApp.with(this)
                    .asDrawable()
                    .error(R.drawable.bg_missing_img)
                    .placeholder(R.drawable.bg_placeholder_loading)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                    .load(FentenexBaseActivity.mPreferenceManager.getString("s3_user_url","")+mFeedItem.getUserId()+ FentenexBaseActivity.getURLRelParam(mFeedItem.getRelevance())+mFeedItem.getMediaUrl()+ FentenexBaseActivity.getURLEnding(mFeedItem.getMediaType(),true))
                    .into(imageView);
        }

        // The local is reassigned above, so a final copy is needed for the anonymous listener to
        // capture it.
        final Uri finalMovieUrl1 = finalMovieUrl;
        centerLo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                googleAnalyticsSendEvent("Feed","VideoClicked",null);
                // Chats, and type 24 items in state 4, open VideoChatActivity with the full media
                // URL.
                if (mFeedItem.isChat() || (mFeedItem.getMediaType()==24 && mFeedItem.getStreamState()==4)) {

                    Intent i = new Intent(ExtendedFeedItemActivity.this, VideoChatActivity.class);
                    i.putExtra("VideoUrl",finalMovieUrl1.toString());
                    i.putExtra("FeedItem",mFeedItem);
                    i.putExtra("MediaId", mFeedItem.getMediaUrl());
                    i.putExtra("FeedItemId", mFeedItem.getId());
                    startActivity(i);

                } else {
                    //you cannot watch stream if you are in guest mode
                    if(mFeedItem.getMediaType()== 24 && !GeneralManager.isGuest){
                        Intent i = new Intent(ExtendedFeedItemActivity.this, StreamActivity.class);
                        StreamItem streamItem = new StreamItem(mFeedItem);
                        i.putExtra("StreamItem", streamItem);
                        i.putExtra("FeedItem", mFeedItem);
                        i.putExtra("role", 2);
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
                        ActivityCompat.startActivity(ExtendedFeedItemActivity.this, i, options.toBundle());

                    }else {
                        // The view count is raised locally, and only on this path, before the item
                        // is passed on.
                        mFeedItem.setViewsNumber(mFeedItem.getViewsNumber() + 1);
                        Intent i = new Intent(ExtendedFeedItemActivity.this, VideoAdsActivity.class);
                        i.putExtra("FeedItem", mFeedItem);
                        i.putExtra("VideoUrl",finalMovieUrl1.toString());
                        i.putExtra("MediaId", mFeedItem.getMediaUrl());
                        i.putExtra("FeedItemId", mFeedItem.getId());
                        i.putExtra("FeedItem", mFeedItem);
                        i.putExtra("Type",1);
                        i.putExtra("SteamState",mFeedItem.getStreamState());
                        i.putExtra("Origin", "Post");

                        startActivity(i);
                    }
                }
            }
        });


        //guest user
        if(GeneralManager.isGuest && mFeedItem.isPaidContent()){
            centerLo.setOnClickListener(onGuestClickListener);
        }

    }



}
