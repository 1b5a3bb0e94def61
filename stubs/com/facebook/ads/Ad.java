/* Stand-in for Meta Audience Network (ad services are not rebuilt): no ad is ever filled. */
package com.facebook.ads;

public interface Ad {}
