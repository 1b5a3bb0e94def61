/*
 * Holds a YouTube video's id, title, thumbnail and url as strings.
 */
package com.beltavia.studio.templates

data class YoutubeVideo(
    val id: String,
    val title: String,
    val thumbnail: String,
    val url: String
)
