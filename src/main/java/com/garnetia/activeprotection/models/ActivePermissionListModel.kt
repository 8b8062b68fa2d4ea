/*
 * Wraps a list of permission entries in a reassignable var property.
 */
package com.garnetia.activeprotection.models

data class ActivePermissionListModel (
    var data: List<ActivePermission>
)
