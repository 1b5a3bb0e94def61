/*
 * A key function that returns null for every item passed in.
 */
package com.beltavia.studio.templates

private object DefaultItemKey : (Any?)->Nothing? {
    override fun invoke(item: Any?) = null
}
