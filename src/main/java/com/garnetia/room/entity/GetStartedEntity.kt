/*
 * Room row of five boolean flags keyed by an id the caller must supply, since autoGenerate is off.
 * Each flag is stored under the capitalized column name given in its ColumnInfo.
 */
package com.garnetia.room.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class GetStartedEntity(
    @PrimaryKey(autoGenerate = false)
    val id:Int,
    @ColumnInfo(name = "EmergencyContact") var emergencyContact:Boolean,
    @ColumnInfo(name = "ActivateProtection") var activateProtection:Boolean,
    @ColumnInfo(name = "SetupAccount") var setupAccount:Boolean,
    @ColumnInfo(name = "EnableFakeShutdown") var enableFakeShutdown:Boolean,
    @ColumnInfo(name = "TrackWebsiteData") var trackWebsiteData:Boolean
)
