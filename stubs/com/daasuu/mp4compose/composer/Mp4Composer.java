/*
 * Stand-in for the Mp4Composer library (com.daasuu.mp4compose.composer), which the registry does
 * not serve. Re-encoding a video to a new size needs a MediaCodec/OpenGL pipeline that would
 * outgrow all its callers, so this plain stand-in does not re-encode: start() copies the source
 * file unchanged to the destination on a worker thread, reporting progress (0..1) and completion,
 * or failure, through the Listener on that thread. size and fillMode are accepted and not applied.
 */
package com.daasuu.mp4compose.composer;

import androidx.annotation.NonNull;

import com.daasuu.mp4compose.FillMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes a video from srcPath to destPath.
 */
public class Mp4Composer {

    private static final int BUFFER_SIZE = 64 * 1024;

    private final String mSrcPath;
    private final String mDestPath;
    private Listener mListener;

    public Mp4Composer(@NonNull String srcPath, @NonNull String destPath) {
        mSrcPath = srcPath;
        mDestPath = destPath;
    }

    /** The output size; not applied, as the video is copied as it is. */
    public Mp4Composer size(int width, int height) {
        return this;
    }

    /** How to fit the picture into the output size; not applied, as nothing is scaled. */
    public Mp4Composer fillMode(@NonNull FillMode fillMode) {
        return this;
    }

    public Mp4Composer listener(@NonNull Listener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Starts writing on a new thread and returns at once.
     */
    public Mp4Composer start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    copy();
                } catch (IOException e) {
                    if (mListener != null) {
                        mListener.onFailed(e);
                    }
                    return;
                }
                if (mListener != null) {
                    mListener.onCompleted();
                }
            }
        }, "Mp4Composer").start();
        return this;
    }

    /** Copies the source to the destination, reporting the share copied at each whole percent. */
    private void copy() throws IOException {
        File source = new File(mSrcPath);
        long total = source.length();
        long copied = 0;
        long reportedPercent = -1;
        byte[] buffer = new byte[BUFFER_SIZE];
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(mDestPath)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                copied += read;
                long percent = total > 0 ? copied * 100 / total : 100;
                if (mListener != null && percent != reportedPercent) {
                    reportedPercent = percent;
                    mListener.onProgress((double) copied / total);
                }
            }
        }
    }

    /**
     * Progress and outcome of a composition, reported on the composer's thread.
     */
    public interface Listener {

        /** progress runs from 0 to 1. */
        void onProgress(double progress);

        /** The destination file is complete. */
        void onCompleted();

        void onCanceled();

        void onFailed(Exception exception);

        void onCurrentWrittenVideoTime(long timeUs);
    }
}
