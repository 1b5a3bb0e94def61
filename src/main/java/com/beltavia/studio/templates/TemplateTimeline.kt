/*
 * Pairs template slots with beat times; both lists default to empty.
 */
package com.beltavia.studio.templates

data class TemplateTimeline(
    val slots: List<TemplateSlot> = emptyList(),
    val beats: List<Float> = emptyList()
)
