package com.beltavia.studio.templates

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Starts a non-forced refresh of the gallery's templates and videos. It passes every state holder
 * to templateGalleryScreenRefreshData with forced set to false. The run block returns that call's
 * result.
 */
internal suspend fun CoroutineScope.refresh(
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    activity: TemplateGalleryActivity,
    templates: MutableState<List<VideoTemplate>>,
    m3u8Videos: MutableState<List<M3u8Video>>,
    youtubeVideos: MutableState<List<YoutubeVideo>>,
    error: MutableState<String?>
) = this@refresh.run {
    templateGalleryScreenRefreshData(
        loading,
        refreshing,
        activity,
        templates,
        m3u8Videos,
        youtubeVideos,
        error,
        forced = false
    )
}
