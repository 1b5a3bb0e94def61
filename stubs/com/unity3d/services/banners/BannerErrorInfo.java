/* Stand-in for Unity Ads (ad services are not rebuilt): initialisation completes, no ad is ever filled. */
package com.unity3d.services.banners;

public final class BannerErrorInfo {
    public final String errorMessage;

    public BannerErrorInfo(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
