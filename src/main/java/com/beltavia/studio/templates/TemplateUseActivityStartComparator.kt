/*
 * Orders template slots by ascending start time; equal starts compare as 0.
 */
package com.beltavia.studio.templates

class TemplateUseActivityStartComparator : Comparator<TemplateSlot> {
    override fun compare(
        o1: TemplateSlot,
        o2: TemplateSlot
    ): Int {
        return compareValues(
            o1.start,
            o2.start
        )
    }
}
