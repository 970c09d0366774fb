package com.fentenex.core.utility.agora.openlive.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;

import com.fentenex.core.managers.PreferenceManager;

import java.util.concurrent.CountDownLatch;

import io.agora.rtc.Constants;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

/**
 * The thread that owns a live-stream screen's RTC engine. It creates the engine (with the stream
 * provider's app id from the handshake, pref "app_id") when it starts, and runs every engine
 * operation (configure, preview, join, leave) on its own Looper, so that none blocks the main
 * thread. The engine's callbacks go to eventHandler(); the settings made are kept in
 * getEngineConfig().
 */
public class WorkerThread extends Thread {

    private static final String TAG = "WorkerThread";

    private final Context mContext;
    private final EngineConfig mEngineConfig = new EngineConfig();
    private final MyEngineEventHandler mEngineEventHandler = new MyEngineEventHandler();
    private final CountDownLatch mReady = new CountDownLatch(1);

    private Handler mWorkerHandler;
    private RtcEngine mRtcEngine;

    public WorkerThread(Context context, int uid) {
        mContext = context;
        mEngineConfig.mUid = uid;
    }

    @Override
    public void run() {
        Looper.prepare();
        mWorkerHandler = new Handler(Looper.myLooper());
        try {
            mRtcEngine = RtcEngine.create(mContext, PreferenceManager.getInstance(mContext).getString("app_id", ""), mEngineEventHandler.mRtcEventHandler);
            mRtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
            mRtcEngine.enableVideo();
        } catch (Exception e) {
            // Without an engine isRtcEngineAvailable() stays false and every operation is skipped
            Log.e(TAG, "RTC engine not created: " + e);
        }
        mReady.countDown();
        Looper.loop();
    }

    /**
     * Blocks until the thread has created its engine (or failed to) and takes work.
     */
    public final void waitForReady() {
        boolean interrupted = false;
        while (true) {
            try {
                mReady.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public RtcEngine getRtcEngine() {
        return mRtcEngine;
    }

    public final EngineConfig getEngineConfig() {
        return mEngineConfig;
    }

    public MyEngineEventHandler eventHandler() {
        return mEngineEventHandler;
    }

    /**
     * Sets the role (1 broadcaster, 2 audience) and the video dimensions. The config holds them at
     * once; the engine gets them on this thread.
     */
    public final void configEngine(final int cRole, final VideoEncoderConfiguration.VideoDimensions dimensions) {
        mEngineConfig.mClientRole = cRole;
        mEngineConfig.mVideoDimension = dimensions;
        runOnWorker(() -> {
            mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(dimensions,
                    VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                    VideoEncoderConfiguration.STANDARD_BITRATE,
                    VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE));
            mRtcEngine.setClientRole(cRole);
        });
    }

    /**
     * Starts showing the local camera in view, or stops it.
     */
    public final void preview(final boolean start, final SurfaceView view, final int uid) {
        runOnWorker(() -> {
            if (start) {
                mRtcEngine.setupLocalVideo(new VideoCanvas(view, VideoCanvas.RENDER_MODE_HIDDEN, uid));
                mRtcEngine.startPreview();
            } else {
                mRtcEngine.stopPreview();
            }
        });
    }

    /**
     * Joins the channel; onJoinChannelSuccess then brings the uid the user has there.
     */
    public final void joinChannel(final String token, final String channel, final String optionalInfo, final int uid) {
        runOnWorker(() -> {
            int result = mRtcEngine.joinChannel(token, channel, optionalInfo, uid);
            if (result == 0) {
                mEngineConfig.mChannel = channel;
            } else {
                Log.e(TAG, "joinChannel " + channel + " failed: " + result);
            }
        });
    }

    public final void leaveChannel(final String channel) {
        runOnWorker(() -> {
            mRtcEngine.leaveChannel();
            mEngineConfig.mChannel = null;
        });
    }

    /**
     * Starts the engine's test of the network to the service (onLastmileQuality).
     */
    public final void enableProbe() {
        runOnWorker(() -> mRtcEngine.enableLastmileTest());
    }

    /**
     * With co-hosts disabled the host receives no other broadcaster's audio or video.
     */
    public final void enableCoBroadcasters(final boolean enabled) {
        runOnWorker(() -> {
            mRtcEngine.muteAllRemoteVideoStreams(!enabled);
            mRtcEngine.muteAllRemoteAudioStreams(!enabled);
        });
    }

    /**
     * Ends the thread's Looper once the work queued before has run; join() then waits for it.
     */
    public final void exit() {
        mWorkerHandler.getLooper().quitSafely();
    }

    /**
     * Runs the task on this thread, at once when called on it, else after the work queued before.
     * Without an engine the task is dropped.
     */
    private void runOnWorker(final Runnable task) {
        if (Thread.currentThread() != this) {
            mWorkerHandler.post(() -> runOnWorker(task));
            return;
        }
        if (mRtcEngine == null) {
            Log.w(TAG, "no RTC engine, dropped a task");
            return;
        }
        task.run();
    }
}
