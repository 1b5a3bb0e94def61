/*
 * Holds one timed template slot; by default a photo_video slot at 0 lasting 1, with cut
 * transition.
 */
package com.beltavia.studio.templates

data class TemplateSlot(
    val type: String = "photo_video",
    val start: Float = 0f,
    val duration: Float = 1f,
    val effectIn: String = "none",
    val effect: String = "none",
    val effectOut: String = "none",
    val transition: String = "cut",
    val beat: Float? = null
)
