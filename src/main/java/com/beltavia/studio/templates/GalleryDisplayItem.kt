/*
 * Mixes ad slots, known only by their position, with wrapped gallery content.
 */
package com.beltavia.studio.templates

sealed interface GalleryDisplayItem {
    data class Ad(val position: Int) : GalleryDisplayItem
    data class Content(val value: GalleryItem) : GalleryDisplayItem
}
