/*
 * A plain class, not a data class, holding four video URLs, so it has no generated equals or copy.
 */
package com.garnetia.models

class GetStartedVideoUrlsModel(
    val EmergencyContactVideoUrl  : String,
    val ActivateProtectionVideoUrl  : String,
    val setupAccountVideoUrl  : String,
    val FakeShutDownVideoUrl  : String,
)
