/*
 * Stand-in for GooglePlayServicesViewBinder of MoPub's AdMob adapter; the only served adapter
 * (com.mopub.mediation:admob 17.2.1.0) lacks it. It only holds the layout and view ids that the
 * app hands to GooglePlayServicesAdRenderer.
 */
package com.mopub.nativeads;

/**
 * The layout of a Google native ad and the ids of its views.
 */
public class GooglePlayServicesViewBinder {

    final int layoutId;
    final int mediaLayoutId;
    final int iconImageId;
    final int titleId;
    final int textId;
    final int callToActionId;
    final int privacyInformationIconImageId;

    private GooglePlayServicesViewBinder(Builder builder) {
        layoutId = builder.mLayoutId;
        mediaLayoutId = builder.mMediaLayoutId;
        iconImageId = builder.mIconImageId;
        titleId = builder.mTitleId;
        textId = builder.mTextId;
        callToActionId = builder.mCallToActionId;
        privacyInformationIconImageId = builder.mPrivacyInformationIconImageId;
    }

    /**
     * Collects the ids for a GooglePlayServicesViewBinder.
     */
    public static class Builder {

        private final int mLayoutId;
        private int mMediaLayoutId;
        private int mIconImageId;
        private int mTitleId;
        private int mTextId;
        private int mCallToActionId;
        private int mPrivacyInformationIconImageId;

        public Builder(int layoutId) {
            mLayoutId = layoutId;
        }

        public Builder mediaLayoutId(int mediaLayoutId) {
            mMediaLayoutId = mediaLayoutId;
            return this;
        }

        public Builder iconImageId(int iconImageId) {
            mIconImageId = iconImageId;
            return this;
        }

        public Builder titleId(int titleId) {
            mTitleId = titleId;
            return this;
        }

        public Builder textId(int textId) {
            mTextId = textId;
            return this;
        }

        public Builder callToActionId(int callToActionId) {
            mCallToActionId = callToActionId;
            return this;
        }

        public Builder privacyInformationIconImageId(int privacyInformationIconImageId) {
            mPrivacyInformationIconImageId = privacyInformationIconImageId;
            return this;
        }

        public GooglePlayServicesViewBinder build() {
            return new GooglePlayServicesViewBinder(this);
        }
    }
}
