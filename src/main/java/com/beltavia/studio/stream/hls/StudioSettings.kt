/*
 * Holds the studio's picture, overlay and video-transform settings and moves them through an
 * Android Bundle under fixed string keys. toBundle writes every field as it is, while fromBundle
 * reads each key back with a default for a missing key and clamps it to a fixed range. As a
 * result, a round trip can change values that were set out of range.
 */
package com.beltavia.studio.stream.hls

import android.os.Bundle

/**
 * The constructor does no clamping, so instances built directly may hold values outside the noted
 * ranges; only fromBundle enforces them. Because logoBytes is an array, the generated equals and
 * hashCode compare it by reference, so two settings whose logos have equal contents but are
 * different arrays are not equal.
 */
data class StudioSettings(
    val brightness: Float = 0f,            // -1.0 to 1.0
    val contrast: Float = 0f,              // -1.0 to 1.0
    val saturation: Float = 0f,            // -100 to 100
    val hue: Float = 0f,                   // -180 to 180
    val voice: String = "default",
    
    // Logo Overlay
    val logoBytes: ByteArray? = null,
    val logoX: Float = 0f,                 // -1.0 to 1.0
    val logoY: Float = 0f,                 // -1.0 to 1.0
    val logoScale: Float = 1.0f,           // 0.2 to 3.0
    
    // Text Overlay
    val text: String = "",
    val textX: Float = 0f,
    val textY: Float = 0f,
    val textScale: Float = 1.0f,
    val opacity: Float = 1.0f,             // 0.1 to 1.0
    
    // Video Transform
    val videoX: Float = 0f,
    val videoY: Float = 0f,
    val videoScale: Float = 1.0f
) {
    /**
     * Values are stored unclamped, and a null logoBytes is stored as a null entry under its key.
     */
    fun toBundle(): Bundle {
        return Bundle().apply {
            putFloat(BRIGHTNESS, brightness)
            putFloat(CONTRAST, contrast)
            putFloat(SATURATION, saturation)
            putFloat(HUE, hue)
            putString(VOICE, voice)
            putByteArray(LOGO_BYTES, logoBytes)
            putFloat(LOGO_X, logoX)
            putFloat(LOGO_Y, logoY)
            putFloat(LOGO_SCALE, logoScale)
            putString(TEXT, text)
            putFloat(TEXT_X, textX)
            putFloat(TEXT_Y, textY)
            putFloat(TEXT_SCALE, textScale)
            putFloat(OPACITY, opacity)
            putFloat(VIDEO_X, videoX)
            putFloat(VIDEO_Y, videoY)
            putFloat(VIDEO_SCALE, videoScale)
        }
    }

    companion object {
        const val EXTRA = "studio_settings"
        const val BRIGHTNESS = "studio_brightness"
        const val CONTRAST = "studio_contrast"
        const val SATURATION = "studio_saturation"
        const val HUE = "studio_hue"
        const val VOICE = "studio_voice"
        
        const val LOGO_BYTES = "studio_logo_bytes"
        const val LOGO_X = "studio_logo_x"
        const val LOGO_Y = "studio_logo_y"
        const val LOGO_SCALE = "studio_logo_scale"
        
        const val TEXT = "studio_text"
        const val TEXT_X = "studio_text_x"
        const val TEXT_Y = "studio_text_y"
        const val TEXT_SCALE = "studio_text_scale"
        const val OPACITY = "studio_opacity"
        
        const val VIDEO_X = "studio_video_x"
        const val VIDEO_Y = "studio_video_y"
        const val VIDEO_SCALE = "studio_video_scale"

        /**
         * A null bundle yields all defaults. Each float falls back to its default when its key is
         * absent and is then clamped, so a stored brightness of 1.5 comes back as 1.0 and a
         * logoScale of 0.1 comes back as 0.2. Video offsets allow -2 to 2 and videoScale allows
         * 0.2 to 4.0, which is wider than the overlay ranges, and textScale has a floor of 0.3
         * rather than 0.2.
         */
        fun fromBundle(bundle: Bundle?): StudioSettings {
            if (bundle == null) return StudioSettings()
            return StudioSettings(
                brightness = bundle.getFloat(BRIGHTNESS, 0f).coerceIn(-1f, 1f),
                contrast = bundle.getFloat(CONTRAST, 0f).coerceIn(-1f, 1f),
                saturation = bundle.getFloat(SATURATION, 0f).coerceIn(-100f, 100f),
                hue = bundle.getFloat(HUE, 0f).coerceIn(-180f, 180f),
                voice = bundle.getString(VOICE, "default") ?: "default",
                
                logoBytes = bundle.getByteArray(LOGO_BYTES),
                logoX = bundle.getFloat(LOGO_X, 0f).coerceIn(-1f, 1f),
                logoY = bundle.getFloat(LOGO_Y, 0f).coerceIn(-1f, 1f),
                logoScale = bundle.getFloat(LOGO_SCALE, 1f).coerceIn(0.2f, 3.0f),
                
                text = bundle.getString(TEXT, "") ?: "",
                textX = bundle.getFloat(TEXT_X, 0f).coerceIn(-1f, 1f),
                textY = bundle.getFloat(TEXT_Y, 0f).coerceIn(-1f, 1f),
                textScale = bundle.getFloat(TEXT_SCALE, 1f).coerceIn(0.3f, 3.0f),
                opacity = bundle.getFloat(OPACITY, 1f).coerceIn(0.1f, 1.0f),
                
                videoX = bundle.getFloat(VIDEO_X, 0f).coerceIn(-2f, 2f),
                videoY = bundle.getFloat(VIDEO_Y, 0f).coerceIn(-2f, 2f),
                videoScale = bundle.getFloat(VIDEO_SCALE, 1f).coerceIn(0.2f, 4.0f)
            )
        }
    }
}
