/*
 * Turns a per-item content-type function into one looked up by index in items.
 */
package com.beltavia.studio.templates

private class ItemContentTypeLambda(
    private val contentType: (Any)->Any,
    private val items: List<Any>
) : (Int)->Any {
    override fun invoke(idx: Int) = contentType(items[idx])
}
