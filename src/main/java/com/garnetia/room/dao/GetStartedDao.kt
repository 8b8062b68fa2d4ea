/*
 * Declares the Room operations on the GetStartedEntity table: a Flow of every row that re-emits
 * when the table changes, an insert, and an update matched by primary key.
 */
package com.garnetia.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.garnetia.room.entity.GetStartedEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface GetStartedDao {
    @Query("Select * From GetStartedEntity")
    fun getStartedDetails(): Flow<List<GetStartedEntity>>

    /**
     * Because of REPLACE, inserting an id that already exists overwrites that row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertDetails(getStartedEntity: GetStartedEntity)

    @Update
    fun updateDetails(getStartedEntity: GetStartedEntity)
}
