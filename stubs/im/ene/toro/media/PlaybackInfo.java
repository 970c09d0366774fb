/*
 * Stand-in for the Toro library (im.ene.toro.media), which the registry does not serve. A saved
 * playback position (window index and position in ms); SCRAP means "no position saved".
 */
package im.ene.toro.media;

import com.google.android.exoplayer2.C;

/**
 * Where a player stood when it was released.
 */
public class PlaybackInfo {

    /** No saved position: playback starts from the beginning. */
    public static final PlaybackInfo SCRAP = new PlaybackInfo(C.INDEX_UNSET, C.TIME_UNSET);

    private final int mResumeWindow;
    private final long mResumePosition;

    public PlaybackInfo(int resumeWindow, long resumePosition) {
        mResumeWindow = resumeWindow;
        mResumePosition = resumePosition;
    }

    public int getResumeWindow() {
        return mResumeWindow;
    }

    public long getResumePosition() {
        return mResumePosition;
    }
}
