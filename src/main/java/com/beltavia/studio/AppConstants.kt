package com.beltavia.studio

object AppConstants {
    /**
     * Lowercase URL parts of the edit site's pages that no interstitial may interrupt; a page whose
     * URL contains any of them counts as excluded.
     */
    val EXCLUDED_INTERSTITIAL_PATHS = listOf(
        "/login",
        "/signin",
        "/register",
        "/checkout",
        "/payment",
        "/account",
    )
}
