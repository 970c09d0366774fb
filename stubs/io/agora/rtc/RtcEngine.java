/*
 * Stand-in for io.agora.rtc.RtcEngine of Agora's RTC SDK 3.x (io.agora.rtc:full-sdk), a real-time
 * video service whose native libraries cannot load on this machine's JVM. It is a stand-in: it
 * captures, sends and shows no audio or video, and checks neither the app id nor the token. It
 * keeps the settings it is given (role, video configuration, canvases, mute and camera settings)
 * and the channels of the engines of this process, and reports through each engine's
 * IRtcEngineEventHandler as the service does in live broadcasting: joining reports
 * onJoinChannelSuccess with the uid (one is handed out for uid 0), leaving reports
 * onLeaveChannel, and the other users in the channel are told of broadcasters coming
 * (onUserJoined) and going (onUserOffline). Callbacks run at once on the calling thread. Renderer
 * views are plain SurfaceViews. Unlike the SDK, each create() makes an engine of its own, so that
 * two users can meet in one process; destroy() ends the newest one.
 */
package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RtcEngine {

    /** Engines created and not destroyed, the newest last. Guarded by RtcEngine.class. */
    private static final List<RtcEngine> sEngines = new ArrayList<>();
    /** The uid last handed out to an engine that joined with uid 0. */
    private static int sLastUid;

    private final IRtcEngineEventHandler mHandler;
    private String mChannel;
    private int mUid;
    private long mJoinedAt;

    private int mChannelProfile;
    private int mClientRole = Constants.CLIENT_ROLE_AUDIENCE;
    private boolean mVideoEnabled;
    private VideoEncoderConfiguration mVideoConfiguration;
    private VideoCanvas mLocalCanvas;
    private final Map<Integer, VideoCanvas> mRemoteCanvases = new HashMap<>();
    private final Map<Integer, Integer> mRemotePriorities = new HashMap<>();
    private boolean mPreviewing;
    private boolean mLocalVideoMuted;
    private boolean mLocalAudioMuted;
    private boolean mRemoteVideoMuted;
    private boolean mRemoteAudioMuted;
    private boolean mFrontCamera = true;
    private boolean mTorchOn;
    private float mZoomFactor = 1f;
    private int mPlaybackVolume = 100;
    private int mCloudProxy;
    private boolean mLastmileTest;

    private RtcEngine(IRtcEngineEventHandler handler) {
        mHandler = handler;
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        RtcEngine engine = new RtcEngine(handler);
        synchronized (RtcEngine.class) {
            sEngines.add(engine);
        }
        return engine;
    }

    /**
     * Ends the newest engine. If it is still in a channel as a broadcaster, the others there see
     * it go; it gets no callback itself.
     */
    public static void destroy() {
        List<Runnable> events = new ArrayList<>();
        synchronized (RtcEngine.class) {
            if (sEngines.isEmpty()) {
                return;
            }
            RtcEngine engine = sEngines.remove(sEngines.size() - 1);
            if (engine.mChannel != null && engine.isBroadcaster()) {
                engine.announce(events, false, Constants.USER_OFFLINE_QUIT);
            }
            engine.mChannel = null;
        }
        run(events);
    }

    public static String getSdkVersion() {
        return "stand-in";
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public int joinChannel(String token, final String channelName, String optionalInfo, int optionalUid) {
        List<Runnable> events = new ArrayList<>();
        synchronized (RtcEngine.class) {
            if (!sEngines.contains(this)) {
                return -Constants.ERR_NOT_INITIALIZED;
            }
            if (channelName == null || channelName.isEmpty()) {
                return -Constants.ERR_INVALID_ARGUMENT;
            }
            if (mChannel != null) {
                return -Constants.ERR_JOIN_CHANNEL_REJECTED;
            }
            mUid = optionalUid != 0 ? optionalUid : ++sLastUid;
            mChannel = channelName;
            mJoinedAt = System.currentTimeMillis();
            final int uid = mUid;
            events.add(() -> mHandler.onJoinChannelSuccess(channelName, uid, 0));
            // The broadcasters already there show up to the newcomer
            for (RtcEngine other : sEngines) {
                if (other != this && channelName.equals(other.mChannel) && other.isBroadcaster()) {
                    final int otherUid = other.mUid;
                    events.add(() -> mHandler.onUserJoined(otherUid, 0));
                }
            }
            if (isBroadcaster()) {
                announce(events, true, 0);
            }
        }
        run(events);
        return 0;
    }

    public int leaveChannel() {
        List<Runnable> events = new ArrayList<>();
        synchronized (RtcEngine.class) {
            if (mChannel == null) {
                return 0;
            }
            if (isBroadcaster()) {
                announce(events, false, Constants.USER_OFFLINE_QUIT);
            }
            final IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
            stats.totalDuration = (int) ((System.currentTimeMillis() - mJoinedAt) / 1000);
            mChannel = null;
            events.add(() -> mHandler.onLeaveChannel(stats));
        }
        run(events);
        return 0;
    }

    /**
     * In a channel, turning broadcaster makes this user appear to the others, and turning
     * audience makes it go.
     */
    public int setClientRole(int role) {
        List<Runnable> events = new ArrayList<>();
        synchronized (RtcEngine.class) {
            boolean wasBroadcaster = isBroadcaster();
            mClientRole = role;
            if (mChannel != null && wasBroadcaster != isBroadcaster()) {
                announce(events, isBroadcaster(), Constants.USER_OFFLINE_BECOME_AUDIENCE);
            }
        }
        run(events);
        return 0;
    }

    public int setChannelProfile(int profile) {
        mChannelProfile = profile;
        return 0;
    }

    public int enableVideo() {
        mVideoEnabled = true;
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        mVideoConfiguration = config;
        return 0;
    }

    public int setupLocalVideo(VideoCanvas local) {
        mLocalCanvas = local;
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas remote) {
        mRemoteCanvases.put(remote.uid, remote);
        return 0;
    }

    public int setRemoteUserPriority(int uid, int userPriority) {
        mRemotePriorities.put(uid, userPriority);
        return 0;
    }

    public int startPreview() {
        mPreviewing = true;
        return 0;
    }

    public int stopPreview() {
        mPreviewing = false;
        return 0;
    }

    public int muteLocalVideoStream(boolean muted) {
        mLocalVideoMuted = muted;
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        mLocalAudioMuted = muted;
        return 0;
    }

    public int muteAllRemoteVideoStreams(boolean muted) {
        mRemoteVideoMuted = muted;
        return 0;
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        mRemoteAudioMuted = muted;
        return 0;
    }

    public int switchCamera() {
        mFrontCamera = !mFrontCamera;
        return 0;
    }

    public int setCameraTorchOn(boolean isOn) {
        mTorchOn = isOn;
        return 0;
    }

    /** There is no camera here, so there is no zoom either. */
    public boolean isCameraZoomSupported() {
        return false;
    }

    public float getCameraMaxZoomFactor() {
        return 1f;
    }

    public int setCameraZoomFactor(float factor) {
        mZoomFactor = factor;
        return 0;
    }

    public int adjustPlaybackSignalVolume(int volume) {
        mPlaybackVolume = volume;
        return 0;
    }

    public int setCloudProxy(int proxyType) {
        mCloudProxy = proxyType;
        return 0;
    }

    /** There is no network path to measure, so no quality is reported. */
    public int enableLastmileTest() {
        mLastmileTest = true;
        return 0;
    }

    private boolean isBroadcaster() {
        return mClientRole == Constants.CLIENT_ROLE_BROADCASTER;
    }

    /**
     * Adds to events, for every other engine in this one's channel, that this user came or went.
     * Called holding RtcEngine.class; the events run after it is released.
     */
    private void announce(List<Runnable> events, boolean came, final int reason) {
        final int uid = mUid;
        for (final RtcEngine other : sEngines) {
            if (other != this && mChannel.equals(other.mChannel)) {
                events.add(came ? () -> other.mHandler.onUserJoined(uid, 0) : () -> other.mHandler.onUserOffline(uid, reason));
            }
        }
    }

    private static void run(List<Runnable> events) {
        for (Runnable event : events) {
            event.run();
        }
    }
}
