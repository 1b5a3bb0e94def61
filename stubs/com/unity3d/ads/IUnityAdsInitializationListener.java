/* Stand-in for Unity Ads (ad services are not rebuilt): initialisation completes, no ad is ever filled. */
package com.unity3d.ads;

public interface IUnityAdsInitializationListener {
    void onInitializationComplete();

    void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}
