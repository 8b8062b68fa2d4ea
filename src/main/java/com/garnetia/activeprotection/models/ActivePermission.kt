/*
 * Immutable value type for one permission entry, nesting a description group and a step-image set,
 * with equality across every field.
 */
package com.garnetia.activeprotection.models

data class ActivePermission (
    val name: String,
    val cta: String,
    val permissionTag: String,
    val isSkippable: Boolean,
    val isRequired: Boolean,
    val rank: Int,
    val descriptionPermissions: DescriptionPermission,
    val stepsImages: StepsImages,
    val imageIcon: String
)
