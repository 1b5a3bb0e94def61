package com.beltavia.studio.templates

/**
 * Binds a feed index to startFeed so it runs without arguments.
 */
private class StartFeedAction(
    private val startFeed: (Int)->Unit,
    private val feedIndex: Int
) : ()->Unit {
    override fun invoke() = startFeed(feedIndex)
}
