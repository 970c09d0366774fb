/*
 * Stand-in for the ImagePicker library (com.github.drjacky.imagepicker), which the registry does
 * not serve. The real library runs its own pick-and-crop screen; this one builds the system
 * Intent for it instead: the camera (MediaStore.ACTION_IMAGE_CAPTURE) or the gallery
 * (ACTION_GET_CONTENT, limited to the given MIME types), with the crop and size options as the
 * usual crop extras, which a picker app may honour or ignore. The result comes back from that app.
 */
package com.github.drjacky.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import androidx.annotation.NonNull;

/**
 * Entry point: ImagePicker.Companion.with(activity) gives a Builder.
 */
public final class ImagePicker {

    /** Kotlin-style companion holding the factory method. */
    public static final Companion Companion = new Companion();

    private ImagePicker() {
    }

    /**
     * Holds with(Activity).
     */
    public static final class Companion {

        private Companion() {
        }

        @NonNull
        public Builder with(@NonNull Activity activity) {
            return new Builder();
        }
    }

    /**
     * Collects the options and builds the Intent.
     */
    public static final class Builder {

        private boolean mCameraOnly;
        private String[] mMimeTypes;
        private float mCropX;
        private float mCropY;
        private boolean mCropOval;
        private int mMaxWidth;
        private int mMaxHeight;

        Builder() {
        }

        /** Crop to the aspect ratio x:y. */
        public Builder crop(float x, float y) {
            mCropX = x;
            mCropY = y;
            return this;
        }

        /** Crop to an oval. */
        public Builder cropOval() {
            mCropOval = true;
            return this;
        }

        /** Limit the result to width x height pixels; keepRatio is always kept. */
        public Builder maxResultSize(int width, int height, boolean keepRatio) {
            mMaxWidth = width;
            mMaxHeight = height;
            return this;
        }

        /** Take a photo with the camera. */
        public Builder cameraOnly() {
            mCameraOnly = true;
            return this;
        }

        /** Pick an image from the gallery (the default). */
        public Builder galleryOnly() {
            mCameraOnly = false;
            return this;
        }

        /** Offer only images of these MIME types from the gallery. */
        public Builder galleryMimeTypes(@NonNull String[] mimeTypes) {
            mMimeTypes = mimeTypes;
            return this;
        }

        /** The camera or gallery Intent with the chosen options. */
        @NonNull
        public Intent createIntent() {
            Intent intent;
            if (mCameraOnly) {
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            } else {
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                if (mMimeTypes != null && mMimeTypes.length > 0) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mMimeTypes);
                }
            }
            if (mCropX > 0 && mCropY > 0) {
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", (int) (mCropX * 100));
                intent.putExtra("aspectY", (int) (mCropY * 100));
                intent.putExtra("scale", true);
            }
            if (mCropOval) {
                intent.putExtra("circleCrop", "true");
            }
            if (mMaxWidth > 0 && mMaxHeight > 0) {
                intent.putExtra("outputX", mMaxWidth);
                intent.putExtra("outputY", mMaxHeight);
            }
            return intent;
        }
    }
}
