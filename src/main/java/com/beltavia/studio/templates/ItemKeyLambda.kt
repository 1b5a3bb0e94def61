/*
 * Turns a per-item key function into one looked up by index in items.
 */
package com.beltavia.studio.templates

private class ItemKeyLambda(
    private val key: (Any)->Any,
    private val items: List<Any>
) : (Int)->Any {
    override fun invoke(idx: Int) = key(items[idx])
}
