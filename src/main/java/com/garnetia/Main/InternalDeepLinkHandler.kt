/*
 * Deep-link handler that ignores the link and does nothing when invoked.
 */
package com.garnetia.Main

private object InternalDeepLinkHandler : (String) -> Unit {
    override fun invoke(link: String) {
    }
}
