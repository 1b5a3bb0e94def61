/*
 * Same shape as FeedVideo without type; equality compares all four strings.
 */
package com.beltavia.studio.templates

data class M3u8Video(
    val id: String,
    val title: String,
    val thumbnail: String,
    val url: String
)
