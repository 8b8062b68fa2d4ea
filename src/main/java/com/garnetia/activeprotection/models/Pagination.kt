/*
 * Carries the paging figures as plain integers: the current page, the page count, the page size
 * and the total.
 */
package com.garnetia.activeprotection.models

data class Pagination(
    val page: Int,
    val pageCount: Int,
    val pageSize: Int,
    val total: Int
)
