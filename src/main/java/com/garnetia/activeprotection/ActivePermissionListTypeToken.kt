/*
 * Gives Gson a generic type token for deserializing ActivePermissionListModel.
 */
package com.garnetia.activeprotection

import com.google.gson.reflect.TypeToken
import com.garnetia.activeprotection.models.ActivePermissionListModel

class ActivePermissionListTypeToken : TypeToken<ActivePermissionListModel>()
