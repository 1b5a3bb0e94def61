package com.beltavia.studio.templates

// Content type lookup: touches the item at the position and always yields null.
class TemplateUseActivityItemsIndexedNull(
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override operator fun invoke(p: Int): Any? {
        // Indexing still throws for an out-of-range position, even though null is returned.
        items[p]
        return null
    }
}
