/*
 * Resolves CommPortalPhoneNumberUtil from the Koin root scope on each invocation, so whoever holds
 * this function puts off the lookup until the utility is first needed.
 */
package com.cysadex.settings.frontend

import android.content.ComponentCallbacks
import com.cysadex.common.CommPortalPhoneNumberUtil
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class CommPortalPhoneNumberUtilLookup(private val componentCallbacks: ComponentCallbacks,
                                      private val qualifier: Qualifier?,
                                      private val parameters: ParametersDefinition?) : () -> CommPortalPhoneNumberUtil {
    override fun invoke(): CommPortalPhoneNumberUtil {
        // The root scope is used whatever the component is, so the result does not depend on any
        // activity or fragment scope.
        return componentCallbacks.getKoin().rootScope.get(clazz = CommPortalPhoneNumberUtil::class, qualifier  = qualifier, parameters = parameters)
    }
}
