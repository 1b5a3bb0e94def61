/*
 * Holds one video template's descriptive fields, asset strings, integer duration, slot count and
 * slotConfig text.
 */
package com.beltavia.studio.templates

data class VideoTemplate(
    val id: String,
    val title: String,
    val category: String,
    val thumbnail: String,
    val video: String,
    val music: String,
    val duration: Int,
    val slots: Int,
    val slotConfig: String
)
