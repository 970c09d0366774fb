package com.fentenex.core.utility.agora.common;

import io.agora.rtc.RtcEngine;

/**
 * Constants of the live-stream screens' RTC engine.
 */
public class Constant {

    /** Version of the RTC engine library the app runs on. */
    public static final String MEDIA_SDK_VERSION = RtcEngine.getSdkVersion();
}
