/*
 * Receives a Firebase instance-ID result and writes its token to the error-level log under the tag
 * "token".
 */
package com.garnetia.Main

import android.util.Log
import com.google.firebase.iid.InstanceIdResult

internal object FcmTokenLogger : (InstanceIdResult) -> Unit {
    override fun invoke(instanceIdResult: InstanceIdResult) {
        val deviceToken = instanceIdResult.token
        Log.e("token", deviceToken)
    }
}
