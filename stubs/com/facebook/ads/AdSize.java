/* Stand-in for Meta Audience Network (ad services are not rebuilt): no ad is ever filled. */
package com.facebook.ads;

public final class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize();

    private AdSize() {}
}
