/*
 * Watches the stored get-started record, a Flow from RoomRepository, and turns it into two
 * LiveData values: whether the get-started card should show, and the record itself. Construction
 * starts the visibility collector. Its first non-empty emission also starts a second collector,
 * which publishes the first row. Writes go through the repository on Dispatchers.IO. Both
 * collectors run in viewModelScope and are cancelled with it.
 */
package com.garnetia.ViewModels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garnetia.repositories.RoomRepository
import com.garnetia.room.entity.GetStartedEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class GetStartedViewModel(private val roomRepository: RoomRepository) : ViewModel() {
    val showGetStarted = MutableLiveData<Boolean>()
    val getStartedEntity = MutableLiveData<GetStartedEntity>()
    /**
     * Holds the entity collector's job; once it is non-null, later calls to fetchGetStartedEntity
     * return at once.
     */
    private var entityCollection: Job? = null

    private fun fetchGetStarted(): Flow<List<GetStartedEntity>> {
        return roomRepository.getStartedDetails()
    }

    init {
        showGetStartedCard()
    }

    // The card stays visible until every get-started step has been completed
    private fun showGetStartedCard() {
        viewModelScope.launch {
            fetchGetStarted()
                .catch {
                }
                .onEach {
                    // An empty list means no record is stored yet, so the card is shown.
                    if (it.isNotEmpty()) {
                        // Only the first row counts; with all five flags true the card is hidden,
                        // and with any one false it stays shown.
                        val getStartedEntity = it[0]
                        // Runs on every emission, but the entityCollection guard keeps it to one
                        // collector.
                        fetchGetStartedEntity()
                        try {
                            if (getStartedEntity.emergencyContact &&
                                getStartedEntity.activateProtection &&
                                getStartedEntity.setupAccount &&
                                getStartedEntity.enableFakeShutdown &&
                                getStartedEntity.trackWebsiteData
                            ) {
                                showGetStarted.postValue(false)
                            } else
                                showGetStarted.postValue(true)
                        } catch (ex: Exception) {
                        }
                    } else {
                        try {
                            showGetStarted.postValue(true)
                        } catch (ex: Exception) {
                        }
                    }
                }
                .collect()
        }
    }

    fun addGetStartedDetails() {
        viewModelScope.launch(Dispatchers.IO) {
            // Seeds row id 1 with every step false, so the card shows until each step is marked
            // done.
            roomRepository.insertDetails(
                GetStartedEntity(
                    id = 1,
                    emergencyContact = false,
                    activateProtection = false,
                    setupAccount = false,
                    enableFakeShutdown = false,
                    trackWebsiteData = false
                )
            )
        }
    }

    fun updateGetStartedDetails(getStartedEntity: GetStartedEntity) {
        viewModelScope.launch(Dispatchers.IO) {
            roomRepository.updateDetails(getStartedEntity)
        }
    }

    fun fetchGetStartedEntity() {
        // One collector follows every later change, so it is started once.
        if (entityCollection != null) return
        entityCollection = viewModelScope.launch {
            fetchGetStarted()
                .catch {

                }
                .onEach {
                    try {
                        if (it.isNotEmpty()) {
                            // Only the first row is published, and an empty list leaves the
                            // previous value in place.
                            getStartedEntity.postValue(it[0])
                        }
                    } catch (ex: Exception) {
                    }
                }
                .collect()
        }
    }
}
