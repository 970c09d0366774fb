package com.fentenex.core.utility.agora.openlive.model;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 * The RTC engine's callbacks that a live-stream screen receives once it is registered with
 * MyEngineEventHandler.addEventHandler. They arrive on the engine's thread, not the main thread.
 */
public interface AGEventHandler {

    void onJoinChannelSuccess(String channel, int uid, int elapsed);

    void onRejoinChannelSuccess(String channel, int uid, int elapsed);

    void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats);

    void onUserJoined(int uid, int elapsed);

    void onUserOffline(int uid, int reason);

    void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

    void onUserMuteVideo(int uid, boolean muted);

    void onRtcStats(IRtcEngineEventHandler.RtcStats stats);

    void onLocalVideoStats(IRtcEngineEventHandler.LocalVideoStats stats);

    void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats stats);

    void onLastmileQuality(int quality);

    void onLastmileProbeResult(IRtcEngineEventHandler.LastmileProbeResult result);

    void onError(int err);

    void onWarning(int warn);
}
