/*
 * Stand-in for ExtractorMediaSource, which ExoPlayer removed in 2.12 (the served version is
 * 2.14.2). Only its Factory, handing on to the served ProgressiveMediaSource.Factory.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Progressive (single file) media, now ProgressiveMediaSource.
 */
public final class ExtractorMediaSource {

    private ExtractorMediaSource() {
    }

    /**
     * Builds a progressive media source for a Uri.
     */
    public static final class Factory {

        private final ProgressiveMediaSource.Factory mFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            mFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        }

        public MediaSource createMediaSource(Uri uri) {
            return mFactory.createMediaSource(MediaItem.fromUri(uri));
        }
    }
}
