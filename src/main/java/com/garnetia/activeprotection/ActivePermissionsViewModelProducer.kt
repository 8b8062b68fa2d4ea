/*
 * Supplies a ViewModel on demand for a ComponentActivity by resolving GetStartedViewModel through
 * Koin. Each invoke resolves against the activity's ViewModelStore and Koin scope.
 */
package com.garnetia.activeprotection

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import com.garnetia.ViewModels.GetStartedViewModel
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class ActivePermissionsViewModelProducer(
    private val activity: ComponentActivity,
    private val qualifier: Qualifier?,
    private val extrasProducer: (() -> CreationExtras)?,
    private val parameters: ParametersDefinition?
) : () -> ViewModel {

    /**
     * Always resolves GetStartedViewModel, whatever qualifier is given. Extras come from
     * extrasProducer when it is set, otherwise from the activity's default creation extras.
     * Qualifier and parameters are passed through unchanged.
     */
    @OptIn(KoinInternalApi::class)
    override operator fun invoke(): ViewModel = resolveViewModel(
            GetStartedViewModel::class,
            activity.viewModelStore,
            extras = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras,
            qualifier = qualifier,
            scope = activity.getKoinScope(),
            parameters = parameters
    )
}
