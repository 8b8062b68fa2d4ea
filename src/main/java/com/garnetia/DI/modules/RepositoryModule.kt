/*
 * Provides one shared RoomRepository, built from the GetStartedDao singleton.
 */
package com.garnetia.DI.modules

import com.garnetia.repositories.RoomRepository
import org.koin.dsl.module

val repositoryModule = module {

    single {
        RoomRepository(
            getStartedDao = get()
        )
    }
}
