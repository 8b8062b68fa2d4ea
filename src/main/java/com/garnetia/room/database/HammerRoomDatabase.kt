/*
 * Room database holding only the GetStartedEntity table at schema version 1; Room generates the
 * DAO implementation, and no schema file is exported.
 */
package com.garnetia.room.database

import androidx.room.Database
import androidx.room.RoomDatabase
import com.garnetia.room.dao.GetStartedDao
import com.garnetia.room.entity.GetStartedEntity

@Database(entities = [GetStartedEntity::class], version = 1, exportSchema = false)
abstract class HammerRoomDatabase : RoomDatabase() {
    abstract fun getStartedDao(): GetStartedDao
}
