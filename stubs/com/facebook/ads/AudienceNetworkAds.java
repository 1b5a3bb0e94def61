/* Stand-in for Meta Audience Network (ad services are not rebuilt): no ad is ever filled. */
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() {}

    public static void initialize(Context context) {}
}
