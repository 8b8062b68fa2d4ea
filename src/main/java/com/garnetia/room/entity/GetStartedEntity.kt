package com.garnetia.room.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The caller assigns id. Inserting an existing id replaces that row.
 */
@Entity
data class GetStartedEntity(
    @PrimaryKey(autoGenerate = false)
    val id:Int,
    var EmergencyContact:Boolean,
    var ActivateProtection:Boolean,
    var SetupAccount:Boolean,
    var EnableFakeShutdown:Boolean,
    var TrackWebsiteData:Boolean
)
