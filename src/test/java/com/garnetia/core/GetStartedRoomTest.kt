/*
 * Takes the repository, database and view model from Koin's global context and checks the
 * get-started progress table end to end. The first test drives the repository directly. The second
 * waits for the view model to seed and publish the default row. The third wraps the DAO to count
 * how often its flow is collected while three updates go through. After each test the database is
 * closed and Koin stopped, so the next test gets a fresh graph.
 */
package com.garnetia.core

import android.os.Looper
import com.garnetia.ViewModels.GetStartedViewModel
import com.garnetia.repositories.RoomRepository
import com.garnetia.room.dao.GetStartedDao
import com.garnetia.room.database.HammerRoomDatabase
import com.garnetia.room.entity.GetStartedEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The get-started progress table through the objects HammerApp's Koin modules make. */
@RunWith(RobolectricTestRunner::class)
class GetStartedRoomTest {
    /**
     * Read when the test instance is built; GlobalContext.get throws if Koin has not been started
     * by then.
     */
    private val koin = GlobalContext.get()
    private val repository: RoomRepository = koin.get()

    @After
    fun tearDown() {
        // Closes the database before Koin stops, so no open connection outlives the graph that
        // made it.
        koin.get<HammerRoomDatabase>().close()
        stopKoin()
    }

    @Test
    fun repositoryInsertsAndUpdatesTheProgressRow() = runBlocking(Dispatchers.IO) {
        // Each test starts with an empty table.
        assertTrue(repository.getStartedDetails().first().isEmpty())

        repository.insertDetails(GetStartedEntity(1, false, false, false, false, false))
        repository.updateDetails(GetStartedEntity(1, true, false, true, false, false))
        // insert with the same id replaces the row instead of adding one
        repository.insertDetails(GetStartedEntity(1, true, true, true, false, false))

        // first() takes the flow's first emission, which is the table as it stands now.
        val rows = repository.getStartedDetails().first()
        assertEquals(listOf(GetStartedEntity(1, true, true, true, false, false)), rows)
    }

    @Test
    fun viewModelSeedsTheRowAndPublishesIt() {
        val viewModel: GetStartedViewModel = koin.get()
        viewModel.addGetStartedDetails()

        // Polls for up to 15 s: idling the main looper delivers values posted from the database
        // threads, and the short sleep gives that work time to run.
        val deadline = System.currentTimeMillis() + 15_000
        while (viewModel.getStartedEntity.value == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // !! fails the test with a NullPointerException when nothing was published before the
        // deadline.
        val entity = viewModel.getStartedEntity.value!!
        assertEquals(1, entity.id)
        assertFalse(entity.emergencyContact || entity.activateProtection || entity.setupAccount)
        assertEquals(true, viewModel.showGetStarted.value)
    }

    @Test
    fun viewModelReadsTheTableThroughOneCollectorWhateverTheUpdates() {
        val dao: GetStartedDao = koin.get<HammerRoomDatabase>().getStartedDao()
        var collectors = 0
        // Delegation forwards every DAO call to the real one except getStartedDetails, whose flow
        // counts one collector each time collection starts.
        val counting = object : GetStartedDao by dao {
            override fun getStartedDetails() = dao.getStartedDetails().onStart { collectors++ }
        }
        // Built by hand on the counting DAO rather than taken from Koin, so only this view model's
        // collections are counted.
        val viewModel = GetStartedViewModel(RoomRepository(counting))
        // The blocking insert runs on its own thread and is joined, so the row exists before the
        // first update and the main thread never touches the database.
        Thread { repository.insertDetails(GetStartedEntity(1, false, false, false, false, false)) }.apply { start(); join() }
        for (step in 1..3) {
            // Step 1 gives (1, true, false, false, …), step 2 (true, true, false) and step 3
            // (true, true, true); each differs from the last, so the wait sees the new row.
            val row = GetStartedEntity(1, step >= 1, step >= 2, step >= 3, false, false)
            viewModel.updateGetStartedDetails(row)
            val deadline = System.currentTimeMillis() + 15_000
            while (viewModel.getStartedEntity.value != row && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            assertEquals(row, viewModel.getStartedEntity.value)
        }
        // Three updates leave the count at 2, so updates do not start new collections.
        assertEquals("the card's collector and the entity's", 2, collectors)
    }
}
