package com.beltavia.studio.templates

/**
 * Loads the gallery data through the activity.
 */
fun loadGalleryResult(activity: TemplateGalleryActivity): TemplateGalleryActivity.GalleryLoadResult =
    activity.loadGalleryData()
