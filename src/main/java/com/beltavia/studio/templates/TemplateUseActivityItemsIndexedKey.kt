package com.beltavia.studio.templates

// Maps a list position to the item key produced by the given key function.
class TemplateUseActivityItemsIndexedKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override operator fun invoke(p: Int): Any? {
        // An out-of-range p throws IndexOutOfBoundsException before key runs.
        return key(p, items[p])
    }
}
