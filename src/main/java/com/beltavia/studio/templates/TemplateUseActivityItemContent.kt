/*
 * Turns a list position into a call to the activity's SelectedMediaItem with that position and its
 * entry.
 */
package com.beltavia.studio.templates

import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Renders one selected media entry of the lazy list.
class TemplateUseActivityItemContent(
    private val items: List<Any?>,
    private val activity: TemplateUseActivity
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int
    ) {
        // A non-Uri entry throws ClassCastException here.
        val uri = items[index] as Uri
        activity.SelectedMediaItem(
            index = index,
            uri = uri
        )
    }
}
