/* Stand-in for the Google Mobile Ads SDK (ad services are not rebuilt): no ad is ever filled. */
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {}

    public void onAdFailedToLoad(LoadAdError error) {}

    /** Every full-screen ad load of the stand-in ends here: no fill. */
    public static void answerNoFill(AdLoadCallback<?> callback) {
        LoadAdError.postNoFill(callback::onAdFailedToLoad);
    }
}
