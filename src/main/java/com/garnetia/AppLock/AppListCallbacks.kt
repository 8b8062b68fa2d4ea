/*
 * Lets the adapter's owner react when app loading starts and when the list is updated.
 */
package com.garnetia.AppLock

interface AppListCallbacks {
    fun onAppUpdated()
    fun onAppLoading()
}
