/*
 * Stand-in for io.agora.rtc.video.VideoCanvas of Agora's RTC SDK 3.x (see io.agora.rtc.RtcEngine):
 * the view a user's video is meant to show in, kept as given.
 */
package io.agora.rtc.video;

import android.view.View;

public class VideoCanvas {
    public static final int RENDER_MODE_HIDDEN = 1;

    public View view;
    public int renderMode;
    public int uid;

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
