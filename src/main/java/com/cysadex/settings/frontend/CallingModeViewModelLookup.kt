/*
 * Fetches CallingModeBaseViewModel through Koin's getViewModel on the given lifecycle owner each
 * time it is invoked, so creation waits until the first call.
 */
package com.cysadex.settings.frontend

import androidx.lifecycle.LifecycleOwner
import com.cysadex.settings.CallingModeBaseViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class CallingModeViewModelLookup(private val owner: LifecycleOwner,
                                 private val qualifier: Qualifier?,
                                 private val parameters: ParametersDefinition?) : () -> CallingModeBaseViewModel {
    override fun invoke(): CallingModeBaseViewModel {
        // The owner's ViewModel store holds the instance, so repeated calls with the same owner
        // return the same retained ViewModel.
        return owner.getViewModel(clazz = CallingModeBaseViewModel::class, qualifier  = qualifier, parameters = parameters)
    }
}
