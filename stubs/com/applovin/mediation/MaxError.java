/* Stand-in for AppLovin MAX (ad services are not rebuilt): no ad is ever filled. */
package com.applovin.mediation;

public interface MaxError {
    int getCode();

    String getMessage();
}
