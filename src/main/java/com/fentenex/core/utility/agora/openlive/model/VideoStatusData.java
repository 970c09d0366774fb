package com.fentenex.core.utility.agora.openlive.model;

import android.view.SurfaceView;

import com.fentenex.core.model.ProfileItem;

/**
 * One user's video tile in a live stream: the uid, the view the video shows in, the status (0
 * normal, 1 camera off so the profile picture shows instead, 2 microphone off), the volume and the
 * user's profile when known.
 */
public class VideoStatusData {
    public int mUid;
    public SurfaceView mView;
    public int mStatus;
    public int mVolume;
    public ProfileItem profileItem;

    public VideoStatusData(int uid, SurfaceView view, int status, int volume) {
        this(uid, view, status, volume, null);
    }

    public VideoStatusData(int uid, SurfaceView view, int status, int volume, ProfileItem profileItem) {
        this.mUid = uid;
        this.mView = view;
        this.mStatus = status;
        this.mVolume = volume;
        this.profileItem = profileItem;
    }
}
