/*
 * Passes reads and writes for GetStartedEntity rows straight to GetStartedDao and adds no logic of
 * its own. Reads come back as a Flow, while insert and update are plain blocking calls.
 */
package com.garnetia.repositories

import com.garnetia.room.dao.GetStartedDao
import com.garnetia.room.entity.GetStartedEntity
import kotlinx.coroutines.flow.Flow

class RoomRepository(private val getStartedDao: GetStartedDao) {

    fun getStartedDetails(): Flow<List<GetStartedEntity>> {
        return getStartedDao.getStartedDetails()
    }


    fun insertDetails(getStartedEntity: GetStartedEntity) {
        getStartedDao.insertDetails(getStartedEntity)
    }


    fun updateDetails(getStartedEntity: GetStartedEntity) {
        getStartedDao.updateDetails(getStartedEntity)
    }
}
