/* Stand-in for the Google Mobile Ads SDK (ad services are not rebuilt): no ad is ever filled. */
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
    @Override
    public String toString() {
        return "InitializationStatus{stand-in: no ad networks}";
    }
}
