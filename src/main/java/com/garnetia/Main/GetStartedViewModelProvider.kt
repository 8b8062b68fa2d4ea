/*
 * Resolves a GetStartedViewModel through Koin, keyed to the activity's ViewModelStore so the same
 * instance survives configuration changes. The optional qualifier and parameters are forwarded
 * unchanged.
 */
package com.garnetia.Main

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras
import com.garnetia.ViewModels.GetStartedViewModel
import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
private class GetStartedViewModelProvider(private val activity: ComponentActivity, private val qualifier: Qualifier?, private val extrasProducer: Function0<CreationExtras>?, private val parameters: Function0<ParametersHolder>?) : Function0<GetStartedViewModel> {
    override fun invoke(): GetStartedViewModel {
        // Without an extras producer, the activity's default creation extras are used, which carry
        // its saved-state owner and intent arguments.
        return resolveViewModel(GetStartedViewModel::class, activity.viewModelStore, extras = if (extrasProducer != null) extrasProducer.invoke() else activity.defaultViewModelCreationExtras, qualifier = qualifier, scope = activity.getKoinScope(), parameters = parameters)
    }
}
