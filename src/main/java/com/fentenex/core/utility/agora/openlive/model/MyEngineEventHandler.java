package com.fentenex.core.utility.agora.openlive.model;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 * Receives the RTC engine's callbacks (mRtcEventHandler is handed to the engine when it is
 * created) and passes each on to every registered AGEventHandler. A screen registered twice is
 * called once.
 */
public class MyEngineEventHandler {

    private final Set<AGEventHandler> mEventHandlers = new CopyOnWriteArraySet<>();

    public void addEventHandler(AGEventHandler handler) {
        mEventHandlers.add(handler);
    }

    public void removeEventHandler(AGEventHandler handler) {
        mEventHandlers.remove(handler);
    }

    final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            for (AGEventHandler handler : mEventHandlers) {
                handler.onJoinChannelSuccess(channel, uid, elapsed);
            }
        }

        @Override
        public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
            for (AGEventHandler handler : mEventHandlers) {
                handler.onRejoinChannelSuccess(channel, uid, elapsed);
            }
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            for (AGEventHandler handler : mEventHandlers) {
                handler.onLeaveChannel(stats);
            }
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            for (AGEventHandler handler : mEventHandlers) {
                handler.onUserJoined(uid, elapsed);
            }
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            for (AGEventHandler handler : mEventHandlers) {
                handler.onUserOffline(uid, reason);
            }
        }

        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
            for (AGEventHandler handler : mEventHandlers) {
                handler.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
            }
        }

        @Override
        public void onUserMuteVideo(int uid, boolean muted) {
            for (AGEventHandler handler : mEventHandlers) {
                handler.onUserMuteVideo(uid, muted);
            }
        }

        @Override
        public void onRtcStats(RtcStats stats) {
            for (AGEventHandler handler : mEventHandlers) {
                handler.onRtcStats(stats);
            }
        }

        @Override
        public void onLocalVideoStats(LocalVideoStats stats) {
            for (AGEventHandler handler : mEventHandlers) {
                handler.onLocalVideoStats(stats);
            }
        }

        @Override
        public void onRemoteVideoStats(RemoteVideoStats stats) {
            for (AGEventHandler handler : mEventHandlers) {
                handler.onRemoteVideoStats(stats);
            }
        }

        @Override
        public void onLastmileQuality(int quality) {
            for (AGEventHandler handler : mEventHandlers) {
                handler.onLastmileQuality(quality);
            }
        }

        @Override
        public void onLastmileProbeResult(LastmileProbeResult result) {
            for (AGEventHandler handler : mEventHandlers) {
                handler.onLastmileProbeResult(result);
            }
        }

        @Override
        public void onError(int err) {
            for (AGEventHandler handler : mEventHandlers) {
                handler.onError(err);
            }
        }

        @Override
        public void onWarning(int warn) {
            for (AGEventHandler handler : mEventHandlers) {
                handler.onWarning(warn);
            }
        }
    };
}
