/*
 * Wraps a single Pagination value, so paging figures are read through meta.pagination.
 */
package com.garnetia.activeprotection.models

data class Meta(
    val pagination: Pagination
)
