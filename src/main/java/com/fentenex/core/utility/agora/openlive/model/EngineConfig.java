package com.fentenex.core.utility.agora.openlive.model;

import io.agora.rtc.video.VideoEncoderConfiguration;

/**
 * What the WorkerThread's engine is set to: the user's role (1 broadcaster, 2 audience), the
 * video dimensions, the user's uid in the channel and the channel joined (null when none).
 */
public class EngineConfig {
    public int mClientRole;
    public VideoEncoderConfiguration.VideoDimensions mVideoDimension;
    public int mUid;
    public String mChannel;
}
