/* Stand-in for Meta Audience Network (ad services are not rebuilt): no ad is ever filled. */
package com.facebook.ads;

public final class AdError {
    private final String errorMessage;

    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
