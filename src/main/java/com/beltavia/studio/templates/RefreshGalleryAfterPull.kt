/*
 * Handles pull-to-refresh by delegating to refreshData with the same state holders and spin set to
 * false.
 */
package com.beltavia.studio.templates

import androidx.compose.runtime.MutableState

/**
 * Reloads the gallery data after a pull-to-refresh gesture.
 */
suspend fun refreshGalleryAfterPull(
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    activity: TemplateGalleryActivity,
    templates: MutableState<List<VideoTemplate>>,
    m3u8Videos: MutableState<List<M3u8Video>>,
    youtubeVideos: MutableState<List<YoutubeVideo>>,
    error: MutableState<String?>,
) {
    // Suspends until refreshData finishes, so the caller's refresh coroutine stays active for the
    // whole reload.
    refreshData(
        loading = loading,
        refreshing = refreshing,
        activity = activity,
        templates = templates,
        m3u8Videos = m3u8Videos,
        youtubeVideos = youtubeVideos,
        error = error,
        spin = false,
    )
}
