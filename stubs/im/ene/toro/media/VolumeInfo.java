/*
 * Stand-in for the Toro library (im.ene.toro.media), which the registry does not serve. A mute
 * flag and a volume, applied by ExoPlayerViewHelper.setVolumeInfo.
 */
package im.ene.toro.media;

/**
 * Volume of a player: muted, or playing at volume (0 to 1; larger values play at full volume).
 */
public class VolumeInfo {

    private final boolean mMute;
    private final float mVolume;

    public VolumeInfo(boolean mute, float volume) {
        mMute = mute;
        mVolume = volume;
    }

    public boolean isMute() {
        return mMute;
    }

    public float getVolume() {
        return mVolume;
    }
}
