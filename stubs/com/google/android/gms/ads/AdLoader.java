/* Stand-in for the Google Mobile Ads SDK (ad services are not rebuilt): no ad is ever filled. */
package com.google.android.gms.ads;

import com.google.android.gms.ads.nativead.NativeAd;

public final class AdLoader {
    private final AdListener listener;

    private AdLoader(AdListener listener) {
        this.listener = listener;
    }

    /** A native ad load answers "no fill" through the ad listener. */
    public void loadAd(AdRequest request) {
        if (listener != null) LoadAdError.postNoFill(listener::onAdFailedToLoad);
    }

    public static final class Builder {
        private AdListener listener;

        public Builder(android.content.Context context, String adUnitId) {}

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener onLoaded) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(listener);
        }
    }
}
