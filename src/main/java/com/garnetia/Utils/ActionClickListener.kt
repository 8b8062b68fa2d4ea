/*
 * Callback contract for a button click that carries a deep-link string.
 */
package com.garnetia.Utils

interface ActionClickListener {
    fun onButtonClick(deepLink:String)
}
