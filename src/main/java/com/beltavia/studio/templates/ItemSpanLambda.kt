/*
 * Turns an item-based grid span function into an index-based one. It fetches items[idx] and passes
 * it on with the same span scope.
 */
package com.beltavia.studio.templates

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemSpanLambda(
    private val span: (LazyGridItemSpanScope, Any)->GridItemSpan,
    private val items: List<Any>
) : (LazyGridItemSpanScope, Int)->GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, idx: Int) = span(scope, items[idx])
}
