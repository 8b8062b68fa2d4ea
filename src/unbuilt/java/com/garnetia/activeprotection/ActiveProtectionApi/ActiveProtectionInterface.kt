/*
 * Declares one Retrofit GET for permission records, sorted by rank, with nested fields populated
 * and filtered to version 1. The locale is sent as a query parameter, and the caller runs the
 * returned Call.
 */
package com.garnetia.activeprotection.ActiveProtectionApi

import com.garnetia.activeprotection.models.ActiveProtectionModel
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface ActiveProtectionInterface {
    @GET("api/hammer-permissions?sort=rank&populate=descriptionPermissions.description&populate=stepsImages.stepsImage.image&populate=imageIcon&filters[versionNumber]=1")
    fun getActivePermissionsDetails(
        @Query("locale") locale: String
    ): Call<ActiveProtectionModel>
}
