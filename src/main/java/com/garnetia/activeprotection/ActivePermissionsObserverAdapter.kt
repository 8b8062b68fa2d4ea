/*
 * Adapts a Kotlin function into a LiveData Observer, forwarding each changed value to it.
 */
package com.garnetia.activeprotection

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class ActivePermissionsObserverAdapter<T>(
    private val function: Function1<T?, Unit>
) : Observer<T>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Equality and hash both depend only on the wrapped function, so two adapters around one
     * function count as the same observer.
     */
    override fun equals(other: Any?): Boolean {
        return other is Observer<*> &&
                other is FunctionAdapter &&
                functionDelegate == other.functionDelegate
    }

    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }

    override fun onChanged(value: T) {
        function.invoke(value)
    }
}
