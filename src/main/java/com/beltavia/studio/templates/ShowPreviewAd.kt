/*
 * Opens the template preview screen behind an interstitial request tagged "gallery_to_preview".
 * openTemplate builds a ShowPreviewAd and calls it at once. The lambda it passes to the ad manager
 * builds an intent with the template's position and the whole list as JSON.
 */
package com.beltavia.studio.templates

import android.content.Intent

import androidx.compose.runtime.MutableState

private class ShowPreviewAd(
    private val activity: TemplateGalleryActivity,
    private val templates: MutableState<List<VideoTemplate>>,
    private val item: GalleryItem
) : ()->Unit {
    override fun invoke() {
        activity.adMobManager.showInterstitialAtNaturalBreak(activity, "gallery_to_preview") {
            val intent = Intent(activity, TemplatePreviewActivity::class.java)
            // This lookup runs inside the callback, so it reads the list as it is when the
            // callback runs. It yields -1 when no template has a matching id, and the cast throws
            // unless item is a GalleryItem.Template.
            val index = templates.value.indexOfFirst {
                it.id == (item as GalleryItem.Template).value.id
            }
            activity.startActivity(
                intent.putExtra("template_index", index)
                    .putExtra("templates_json", activity.templatesToJson(templates.value))
            )
        }
    }
}

/**
 * Opens the preview of a template card after the natural-break interstitial.
 */
fun openTemplate(
    activity: TemplateGalleryActivity,
    templates: MutableState<List<VideoTemplate>>,
    item: GalleryItem
) = ShowPreviewAd(activity, templates, item)()
