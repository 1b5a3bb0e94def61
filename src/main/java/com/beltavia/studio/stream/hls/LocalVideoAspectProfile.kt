/*
 * Fixed encoder presets for the two local-video orientations, each giving a primary and a smaller
 * fallback resolution and bitrate that keep the same orientation, with presentationLayout left at
 * its default of 0 for both.
 */
package com.beltavia.studio.stream.hls

enum class LocalVideoAspectProfile(
    val label: String,
    val ratio: String,
    val width: Int,
    val height: Int,
    val fallbackWidth: Int,
    val fallbackHeight: Int,
    val bitrate: Int,
    val fallbackBitrate: Int,
    val presentationLayout: Int = 0
) {
    PORTRAIT(
        label = "Portrait / Shorts",
        ratio = "9:16",
        width = 480,
        height = 854,
        fallbackWidth = 360,
        fallbackHeight = 640,
        bitrate = 800_000,
        fallbackBitrate = 480_000
    ),
    LANDSCAPE(
        label = "Landscape / YouTube",
        ratio = "16:9",
        width = 854,
        height = 480,
        fallbackWidth = 640,
        fallbackHeight = 360,
        bitrate = 800_000,
        fallbackBitrate = 480_000
    );

    companion object {
        /**
         * Only the exact string "9:16" selects PORTRAIT; any other value, including an empty
         * string or "9/16", gives LANDSCAPE.
         */
        fun fromRatio(ratio: String): LocalVideoAspectProfile {
            return if (ratio == "9:16") PORTRAIT else LANDSCAPE
        }

        /**
         * Square sizes such as 720x720 count as LANDSCAPE, since only width < height picks
         * PORTRAIT.
         */
        fun fromDimensions(width: Int, height: Int): LocalVideoAspectProfile {
            return if (width < height) PORTRAIT else LANDSCAPE
        }
    }
}
