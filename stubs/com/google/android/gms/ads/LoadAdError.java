/* Stand-in for the Google Mobile Ads SDK (ad services are not rebuilt): no ad is ever filled. */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import java.util.function.Consumer;

public class LoadAdError extends AdError {
    /** The only answer this stand-in gives to a load: no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError(int code, String message) {
        super(code, message);
    }

    /** Answers a load with "no fill" through the caller's failure callback, posted on the main looper. */
    static void postNoFill(Consumer<LoadAdError> onFailed) {
        new Handler(Looper.getMainLooper()).post(() ->
            onFailed.accept(new LoadAdError(ERROR_CODE_NO_FILL, "No fill: the ad SDK is a stand-in")));
    }
}
