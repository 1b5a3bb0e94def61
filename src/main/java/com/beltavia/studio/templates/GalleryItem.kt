/*
 * Three wrappers share one sealed type, so an exhaustive when over it needs no else branch, and
 * each new subtype must be handled in every such when.
 */
package com.beltavia.studio.templates

// ==========================================
// SealedClass - Gallery item-ləri ümumiləşdirən vahid tip
// ==========================================
sealed interface GalleryItem {
    data class Template(val value: VideoTemplate) : GalleryItem

    data class M3u8(val value: M3u8Video) : GalleryItem

    data class YouTube(val value: YoutubeVideo) : GalleryItem
}
