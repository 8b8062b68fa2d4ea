/*
 * Declares Koin view-model factories: GetStartedViewModel receives the shared RoomRepository, and
 * RevenueCatViewModel needs no dependencies.
 */
package com.garnetia.DI.modules

import com.garnetia.NudgeBilling.RevenueCatViewModel
import com.garnetia.ViewModels.GetStartedViewModel
import com.garnetia.repositories.RoomRepository
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val viewModelModule = module {
    viewModel {
        GetStartedViewModel(
            get<RoomRepository>()
        )
    }
    viewModel {
        RevenueCatViewModel()
    }
}
