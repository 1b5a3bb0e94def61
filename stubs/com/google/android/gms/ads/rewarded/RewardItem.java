/* Stand-in for the Google Mobile Ads SDK (ad services are not rebuilt): no ad is ever filled. */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    int getAmount();

    String getType();
}
