package com.beltavia.studio.templates

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Starts a forced refresh of the gallery's templates and videos. It hands every state holder
 * unchanged to templateGalleryScreenRefreshData with forced set to true. The run block returns
 * that call's result. It differs from refresh only in that flag.
 */
internal suspend fun CoroutineScope.forcedRefresh(
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    activity: TemplateGalleryActivity,
    templates: MutableState<List<VideoTemplate>>,
    m3u8Videos: MutableState<List<M3u8Video>>,
    youtubeVideos: MutableState<List<YoutubeVideo>>,
    error: MutableState<String?>
) = this@forcedRefresh.run {
    templateGalleryScreenRefreshData(
        loading,
        refreshing,
        activity,
        templates,
        m3u8Videos,
        youtubeVideos,
        error,
        forced = true
    )
}
