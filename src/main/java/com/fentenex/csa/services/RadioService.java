/*
 * Plays an HLS radio stream in a started foreground service. Each start command can supply a "URL"
 * extra, and the service keeps the last one. Unless the command's action is "action_pause", the
 * service releases any earlier player and media session, then builds a new adaptive ExoPlayer and
 * links it to a new media session. It starts playback and shows a media-style notification, whose
 * Pause button and dismissal both broadcast "action_pause". onCreate registers with EventBus, and
 * onDestroy releases the player, records the radio as off and unregisters.
 */
package com.fentenex.csa.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.media.app.NotificationCompat;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.fentenex.core.listeners.NotificationDismissBroadcastReceiver;
import com.fentenex.core.managers.PreferenceManager;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.csa.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RadioService extends Service {

    private static final String TAG = "RadioService";

    /**
     * A new player is built on every start command that plays; releasePlayer stops and frees it.
     */
    private SimpleExoPlayer mPlayer;

    /**
     * Last stream URL seen. It persists between start commands, so a later intent without a "URL"
     * extra replays the previous stream while this instance lives.
     */
    private String mRadioUrl;

    private String mPauseId;

    /**
     * Session that exposes the player to system media controls. Its token goes into the
     * notification, so it must exist before buildNotification runs.
     */
    private MediaSessionCompat mMediaSession;
    private MediaSessionConnector mMediaSessionConnector;

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets onMessageEvent receive SystemEvent posts. onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind " + (intent != null ? intent.getDataString() : ""));
        // Returning null refuses binding, so the service works only through start commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand ");

        // Check parameters
        if (intent != null && intent.hasExtra("URL")) {
            // The stored URL is overwritten only when the extra is present.
            mRadioUrl = intent.getStringExtra("URL");
        }

        // Playback proceeds when a URL is known and the intent is null, has no action, or has an
        // action other than "action_pause". An intent with "action_pause", or a start before any
        // URL was ever given, falls to stopSelf.
        if (!TextUtils.isEmpty(mRadioUrl) && (intent == null || intent.getAction() == null || !intent.getAction().equals("action_pause"))) {

            // Declaring track selector
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
            // Adaptive selection picks among stream variants using the bandwidth meter passed to
            // init below.
            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            TrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
            trackSelector.init(new TrackSelector.InvalidationListener() {
                @Override
                public void onTrackSelectionsInvalidated() {
                    Log.v(TAG, "Listener-onTrackSelectionsInvalidated...");
                }
            }, bandwidthMeter);

            // Free any earlier player and session before creating new ones
            releasePlayer();

            // Creating the player
            mPlayer = ExoPlayerFactory.newSimpleInstance(this, trackSelector);

            // Set stream
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, getString(R.string.app_name)));

            // The data source sends a user agent built from the app name; the URL must point to an
            // HLS playlist.
            HlsMediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(mRadioUrl));

            mMediaSession = new MediaSessionCompat(this, getPackageName());
            mMediaSessionConnector = new MediaSessionConnector(mMediaSession);
            // The connector turns session transport commands, such as play or pause from a headset
            // or lock screen, into calls on this player.
            mMediaSessionConnector.setPlayer(mPlayer);
            mMediaSession.setActive(true);

            // Every callback only logs; errors and state changes trigger no recovery.
            mPlayer.addListener(new Player.EventListener() {
                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                    Log.d(TAG, "onTimelineChanged");
                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                    Log.d(TAG, "onTracksChanged");
                }

                @Override
                public void onLoadingChanged(boolean isLoading) {
                    Log.d(TAG, "onLoadingChanged");
                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    Log.d(TAG, "onPlayerStateChanged");
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {
                    Log.d(TAG, "onRepeatModeChanged");
                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                    Log.d(TAG, "onShuffleModeEnabledChanged");
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    Log.d(TAG, "onPlayerError");
                }

                @Override
                public void onPositionDiscontinuity(int reason) {
                    Log.d(TAG, "onPositionDiscontinuity");
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                    Log.d(TAG, "onPlaybackParametersChanged");
                }

                @Override
                public void onSeekProcessed() {
                    Log.d(TAG, "onSeekProcessed");
                }
            });
            mPlayer.prepare(mediaSource);
            // prepare starts loading, and playWhenReady makes audio start as soon as enough is
            // buffered.
            mPlayer.setPlayWhenReady(true);

            Notification notification = buildNotification();

            // Foreground status keeps the service running with its notification shown. Reusing the
            // same id on each start replaces the earlier notification rather than adding one.
            startForeground(951, notification);

            // A sticky service may be recreated by the system with a null intent. That still
            // plays, per the check above, only if a URL is known.
            return START_STICKY;
        } else {
            // Stopping the service leads to onDestroy, which releases any player still held.
            stopSelf();
        }

        return START_NOT_STICKY;
    }

    /**
     * POSTING runs the handler on whichever thread posted the event; it only logs.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(SystemEvent event) {
        Log.w(TAG, "onEvent " + event);
    }

    /**
     * Needs mMediaSession already created, because its token is read here. The content text comes
     * from the "radio_channel_name" preference, with a default when unset.
     */
    private Notification buildNotification() {
        Intent pauseIntent = new Intent(getApplicationContext(), NotificationDismissBroadcastReceiver.class);
        pauseIntent.setAction("action_pause");

        // One PendingIntent serves both the Pause action and the delete intent, so swiping the
        // notification away sends the same broadcast as tapping Pause.
        PendingIntent pendingPauseIntent = PendingIntent.getBroadcast(getApplicationContext(), 585, pauseIntent, 0);

        // On Android O and later, the "Fentenex_silent" channel must exist or the notification
        // is not shown.
        return new androidx.core.app.NotificationCompat.Builder(this, "Fentenex_silent")
                .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_push_notify)
                .setTicker("")
                .setDeleteIntent(pendingPauseIntent)
                .addAction(new androidx.core.app.NotificationCompat.Action(R.drawable.ic_pause_notification, "Pause", pendingPauseIntent))
                .setStyle(new NotificationCompat.MediaStyle().setShowActionsInCompactView(0).setMediaSession(mMediaSession.getSessionToken()))
                .setContentTitle("CSA Radio")
                .setContentText(PreferenceManager.getInstance(this).getString("radio_channel_name", "Play Bold!"))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.drawable.ic_logo_radio_notification))
                .build();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy ");

        // Releases the player before the preference is updated and the EventBus subscription is
        // dropped.
        releasePlayer();
        // Records in preferences that the radio is off.
        PreferenceManager.getInstance(this).setBoolean("radio_is_on", false);
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    /**
     * Null checks let this run before any player exists, as on the first start. The connector is
     * detached first, then the session is deactivated and released, and last the player is stopped
     * and released.
     */
    private void releasePlayer() {
        // Disconnect media session
        if (mMediaSessionConnector != null) {
            mMediaSessionConnector.setPlayer(null);
        }
        if (mMediaSession != null) {
            mMediaSession.setActive(false);
            mMediaSession.release();
        }

        // Stop streaming
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
        }
    }
}
