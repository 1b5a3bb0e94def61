/* Stand-in for Unity Ads (ad services are not rebuilt): initialisation completes, no ad is ever filled. */
package com.unity3d.services.banners;

public final class UnityBannerSize {
    public UnityBannerSize(int width, int height) {}
}
