/*
 * Renders one cell of a lazy grid from a prebuilt list of display items, showing either a centered
 * native ad or a card for a template, an m3u8 video or a YouTube video. Template taps go to
 * openTemplate along with the shared templates state. Video taps first look up a feed position
 * with activity.feedIndexOf, using the current m3u8 and YouTube lists, and then pass that position
 * to startFeed.
 */
package com.beltavia.studio.templates

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.beltavia.studio.NativeAdBox

class GalleryGridItemContent(
    private val items: List<GalleryDisplayItem>,
    private val activity: TemplateGalleryActivity,
    private val startFeed: (Int) -> Unit,
    private val templates: MutableState<List<VideoTemplate>>,
    private val m3u8Videos: MutableState<List<M3u8Video>>,
    private val youtubeVideos: MutableState<List<YoutubeVideo>>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must be within items, or the list lookup throws.
        when (val item = items[index]) {
            is GalleryDisplayItem.Ad -> {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                    Alignment.Center,
                ) {
                    NativeAdBox(compact = false)
                }
            }
            is GalleryDisplayItem.Content -> when (val galleryItem = item.value) {
                is GalleryItem.Template -> {
                    val template = galleryItem.value
                    // Keyed on activity and galleryItem, so the same click lambda is kept across
                    // recompositions until the cell shows a different item.
                    val onClick = remember(activity, galleryItem) {
                        { openTemplate(activity, templates, galleryItem) }
                    }
                    TemplateGridCard(
                        template = template,
                        onClick = onClick,
                    )
                }
                is GalleryItem.M3u8 -> {
                    // Reads both list states during composition, so any change to either list
                    // recomposes the cell and repeats the lookup.
                    val videoIndex = activity.feedIndexOf(
                        id = galleryItem.value.id,
                        type = "m3u8",
                        m3u8 = m3u8Videos.value,
                        youtube = youtubeVideos.value,
                    )
                    val video = galleryItem.value
                    // Keyed on videoIndex, so when a list change moves this video in the feed, the
                    // new lambda captures the updated position.
                    val onClick = remember(startFeed, videoIndex) {
                        { startFeed(videoIndex) }
                    }
                    M3u8GridCard(
                        video = video,
                        onClick = onClick,
                    )
                }
                is GalleryItem.YouTube -> {
                    // Same lookup as the m3u8 branch, but matched with the "youtube" type.
                    val videoIndex = activity.feedIndexOf(
                        id = galleryItem.value.id,
                        type = "youtube",
                        m3u8 = m3u8Videos.value,
                        youtube = youtubeVideos.value,
                    )
                    val video = galleryItem.value
                    val onClick = remember(startFeed, videoIndex) {
                        { startFeed(videoIndex) }
                    }
                    YouTubeGridCard(
                        video = video,
                        onClick = onClick,
                    )
                }
            }
        }
    }
}
