/*
 * Resolves BrandingUtils from the Koin root scope only when invoked, so whoever holds this
 * function puts off the lookup until it is called.
 */
package com.cysadex.settings.frontend

import android.content.ComponentCallbacks
import com.cysadex.common.BrandingUtils
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class BrandingUtilsLookup(private val componentCallbacks: ComponentCallbacks,
                          private val qualifier: Qualifier?,
                          private val parameters: ParametersDefinition?) : () -> BrandingUtils {
    override fun invoke(): BrandingUtils {
        // Qualifier and parameters pass through unchanged, and a null qualifier selects the
        // unqualified definition.
        return componentCallbacks.getKoin().rootScope.get(clazz = BrandingUtils::class, qualifier  = qualifier, parameters = parameters)
    }
}
