/* Stand-in for AppLovin MAX (ad services are not rebuilt): no ad is ever filled. */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

/** A plain empty view; a load answers "no fill" to the listener on the main looper. */
public class MaxAdView extends View {
    private final String adUnitId;
    private MaxAdViewAdListener listener;

    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdLoadFailed(adUnitId, new MaxError() {
                @Override
                public int getCode() {
                    return 204;
                }

                @Override
                public String getMessage() {
                    return "No fill: the ad SDK is a stand-in";
                }

                @Override
                public String toString() {
                    return "MaxError{code=204, message=" + getMessage() + "}";
                }
            });
        });
    }

    public void destroy() {
        listener = null;
    }
}
