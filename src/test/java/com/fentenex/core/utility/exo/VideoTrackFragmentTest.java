package com.fentenex.core.utility.exo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fentenex.csa.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectorResult;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.MimeTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Choosing the video quality: the sheet VideoAdsActivity's settings button opens over a playing
 * video. The player's part (a video in 360 and 720 lines, mapped onto a video renderer that
 * decodes both) is set up here, as no decoder runs on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTrackFragmentTest {

    @Test
    public void pickedQualityGoesToThePlayerAndClosesTheSheet() throws Exception {
        AppCompatActivity screen = host().setup().get();
        TrackGroupArray video = new TrackGroupArray(new TrackGroup(lines(360, 800_000), lines(720, 2_500_000)));
        DefaultTrackSelector selector = playing(screen, video);

        VideoTrackFragment sheet = VideoTrackFragment.newInstance(selector, dialog -> { });
        sheet.show(screen.getSupportFragmentManager(), "video_track_dialog_fragment");
        shadowOf(Looper.getMainLooper()).idle();

        CheckedTextView hd = find(sheet.getDialog().getWindow().getDecorView(), "720 P");
        assertNotNull("the 720 line", hd);
        hd.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DefaultTrackSelector.SelectionOverride chosen = selector.getParameters().getSelectionOverride(0, video);
        assertNotNull(chosen);
        assertArrayEquals(new int[]{1}, chosen.tracks);
        assertFalse(sheet.isAdded());
    }

    @Test
    public void sheetRestoredAfterTheAppWasStoppedClosesItself() throws Exception {
        ActivityController<AppCompatActivity> host = host();
        AppCompatActivity screen = host.setup().get();
        DefaultTrackSelector selector = playing(screen, new TrackGroupArray(new TrackGroup(lines(360, 800_000))));
        VideoTrackFragment.newInstance(selector, dialog -> { }).show(screen.getSupportFragmentManager(), "video_track_dialog_fragment");
        shadowOf(Looper.getMainLooper()).idle();

        // Android stops the app in the background and later builds the screen from its saved state alone.
        Bundle saved = new Bundle();
        host.saveInstanceState(saved).pause().stop().destroy();
        AppCompatActivity restored = host().setup(saved).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(restored.getSupportFragmentManager().findFragmentByTag("video_track_dialog_fragment"));
    }

    /** A screen in the app's theme, which gives the sheet its style. */
    private static ActivityController<AppCompatActivity> host() {
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
        host.get().setTheme(R.style.AppTheme);
        return host;
    }

    /** The player's track selector once the video's lines are mapped onto the decoder and playing. */
    private static DefaultTrackSelector playing(AppCompatActivity screen, TrackGroupArray video) throws Exception {
        DefaultTrackSelector selector = new DefaultTrackSelector(screen);
        selector.init(() -> { }, new DefaultBandwidthMeter.Builder(screen).build());
        TrackSelectorResult playing = selector.selectTracks(new RendererCapabilities[]{new VideoDecoder()}, video,
                new MediaSource.MediaPeriodId(new Object()), Timeline.EMPTY);
        selector.onSelectionActivated(playing.info);
        return selector;
    }

    private static Format lines(int height, int bitrate) {
        return new Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setWidth(height * 16 / 9)
                .setHeight(height).setAverageBitrate(bitrate).setPeakBitrate(bitrate).build();
    }

    private static CheckedTextView find(View view, String text) {
        if (view instanceof CheckedTextView && text.contentEquals(((CheckedTextView) view).getText())) {
            return (CheckedTextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CheckedTextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The device's video decoder, as the player reports it: every line of H.264 plays. */
    private static final class VideoDecoder implements RendererCapabilities {
        @Override
        public String getName() {
            return "video";
        }

        @Override
        public int getTrackType() {
            return C.TRACK_TYPE_VIDEO;
        }

        @Override
        public int supportsFormat(Format format) {
            return RendererCapabilities.create(C.FORMAT_HANDLED, ADAPTIVE_SEAMLESS, TUNNELING_NOT_SUPPORTED);
        }

        @Override
        public int supportsMixedMimeTypeAdaptation() {
            return ADAPTIVE_NOT_SUPPORTED;
        }
    }
}
