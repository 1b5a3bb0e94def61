/*
 * Immutable record of five strings; as a data class, its equality compares every field.
 */
package com.beltavia.studio.templates

data class FeedVideo(
    val id: String,
    val type: String,
    val title: String,
    val thumbnail: String,
    val url: String
)
