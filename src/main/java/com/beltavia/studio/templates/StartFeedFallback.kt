package com.beltavia.studio.templates

/**
 * Binds a feed index to startFeed, just as StartFeedAction does.
 */
private class StartFeedFallback(
    private val startFeed: (Int)->Unit,
    private val feedIndex: Int
) : ()->Unit {
    override fun invoke() = startFeed(feedIndex)
}
