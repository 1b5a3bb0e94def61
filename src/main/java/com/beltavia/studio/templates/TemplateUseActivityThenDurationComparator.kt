/*
 * Wraps a base slot comparator and breaks its ties by ascending duration.
 */
package com.beltavia.studio.templates

class TemplateUseActivityThenDurationComparator(
    private val base: Comparator<TemplateSlot>
) : Comparator<TemplateSlot> {
    override fun compare(
        o1: TemplateSlot,
        o2: TemplateSlot
    ): Int {
        val primary = base.compare(o1, o2)
        // Only a base tie reaches duration, e.g. durations 2 and 3 put the 2 first.
        return if (primary != 0) {
            primary
        } else {
            compareValues(
                o1.duration,
                o2.duration
            )
        }
    }
}
