package com.garnetia.BroadcastReceivers

import android.app.admin.DeviceAdminReceiver

/**
 * The app's device administrator (granted from PermissionActivity / the active-protection pager,
 * removed by removeDeviceAdmin before an uninstall). While it is active the app cannot be
 * uninstalled, and the fake shutdown can lock the screen (policy force-lock in xml/device_admin).
 */
class AdminReceiver : DeviceAdminReceiver()
