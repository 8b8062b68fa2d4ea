/*
 * Drives the Wi-Fi path under Robolectric. A faked Wi-Fi connection reaches the tracker receiver,
 * the receiver's network callback is handed the network, a scan starts through the SDK, and a
 * finished result becomes a notification that opens the results sheet. Every test starts from the
 * same connected state set up before it. The SDK's scan client is either run as is or replaced by
 * a shadow that keeps the listener. The device tests call the client's private merge methods by
 * reflection, so they depend on those member names and parameter types.
 */
package com.garnetia.reminders

import android.content.Intent
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.view.View
import android.widget.TextView
import com.garnetia.BroadcastReceivers.WifiReceiver
import com.garnetia.BroadcastReceivers.WifiSwitchTrackerReceiver
import com.garnetia.Main.IntroLogo
import com.garnetia.R
import com.garnetia.autowifiscanresults.AutoWifiScanResultActivity
import com.garnetia.db.DBUtil
import com.google.firebase.functions.FirebaseFunctions
import com.google.gson.Gson
import com.lorlebex.wifisdk.Utility
import com.lorlebex.wifisdk.deviceinfo.DeviceInfo
import com.lorlebex.wifisdk.wifiscan.WifiItem
import com.lorlebex.wifisdk.wifiscan.WifiItemName
import com.lorlebex.wifisdk.wifiscan.WifiScanClient
import com.lorlebex.wifisdk.wifiscan.WifiScanListener
import com.lorlebex.wifisdk.wifiscan.WifiScanResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.net.InetAddress

/**
 * Test-only: takes the listener the app hands to the SDK, so a test can deliver a finished scan
 * to it (the SDK itself stops at its API-key gate, which no test passes).
 */
@Implements(WifiScanClient::class)
class ListenerCapturingWifiScanClient {
    /**
     * Replaces the SDK's scan start with one that only stores the listener, so no scan runs and
     * the test decides when the scan finishes and with which result.
     */
    @Implementation
    fun startWifiScan(listener: WifiScanListener) {
        captured = listener
    }

    companion object {
        /**
         * Lives in a companion, so the value outlives one test; each test using this shadow
         * overwrites it, and it stays null if no scan was started.
         */
        var captured: WifiScanListener? = null
    }
}

/** Test-only: a phone whose connection info gives an empty SSID, as some API 31+ devices do. */
@Implements(android.net.wifi.WifiInfo::class)
class EmptySsidWifiInfo : ShadowWifiInfo() {
    /**
     * Only the SSID is overridden; every other connection-info value still comes from
     * ShadowWifiInfo.
     */
    @Implementation
    fun getSSID() = ""
}

/** Wi-Fi connect → tracker receiver → SDK scan → result notification → results screen. */
@RunWith(RobolectricTestRunner::class)
class WifiScanTest : ReminderTestBase() {
    /**
     * JUnit builds the test class anew for each method, so each test gets a fresh receiver whose
     * isScanning flag reflects only its own broadcasts.
     */
    private val receiver = WifiSwitchTrackerReceiver()

    /**
     * Runs before each test: auto scan is turned on and the active network is reported with the
     * Wi-Fi transport, a DHCP lease and connection info. Tests that need other settings change
     * them afterwards.
     */
    @Before
    fun connectToLoopbackWifi() {
        DBUtil.setIsAutoEnableActive(true)
        DBUtil.setshowGetStartedFlag(2)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // The first test asserts Utility.isWifiConnected right after this setup, so these
        // capabilities are what that check sees.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        // The phone's address and gateway are on loopback, so any subnet probe stays in 127.0.0.0/8.
        val wifiManager = app.getSystemService(WifiManager::class.java)
        shadowOf(wifiManager).setDhcpInfo(DhcpInfo().apply { gateway = 0x0100007F; ipAddress = 0x0200007F })
        val info = ShadowWifiInfo.newInstance()
        // The SSID matches the quoted one in result() and the first scan result in the first test.
        shadowOf(info).setSSID("HomeNet")
        shadowOf(info).setNetworkId(1)
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"))
        shadowOf(wifiManager).setConnectionInfo(info)
    }

    /** Wi-Fi comes up: the receiver asks for the network and the test hands it over. */
    private fun wifiAvailable() {
        // The receiver is invoked directly instead of through sendBroadcast, so it need not be
        // registered in the manifest for this to work.
        receiver.onReceive(app, Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION))
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Matches the receiver's own class and its nested or anonymous classes, whose names start
        // with the outer name; first throws if none of them registered a callback.
        shadowOf(connectivity).networkCallbacks.first { it.javaClass.name.startsWith(WifiSwitchTrackerReceiver::class.java.name) }
            .onAvailable(connectivity.activeNetwork!!)
        idle(7000)
    }

    @Test
    fun autoScanStopsAtTheSdkKeyGateAndNearbyNetworksAreReported() {
        // Creates the backend account record first, so the later nearWifi field has a record to be
        // written into.
        BackendAccount.create(app, "ann@example.com")
        assertTrue(Utility.isWifiConnected(app))
        wifiAvailable()
        // The scan runs on real threads, so this loop alternates real sleeps with main-looper
        // idles for at most 10 seconds; the assert after it fails if the receiver is still
        // scanning then.
        val deadline = System.currentTimeMillis() + 10_000
        while (receiver.isScanning && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            idle()
        }
        assertFalse(receiver.isScanning)
        // The scan ended without a result, so nothing was posted.
        assertTrue(notifications().isEmpty())

        val wifiManager = app.getSystemService(WifiManager::class.java)
        // Two networks in this order; the expected nearWifi value joins their SSIDs with ", " in
        // the same order.
        shadowOf(wifiManager).setScanResults(listOf(
            ShadowScanResult.newInstance("HomeNet", "aa:bb:cc:dd:ee:01", "[WPA2-PSK-CCMP]", -40, 2412),
            ShadowScanResult.newInstance("Cafe", "aa:bb:cc:dd:ee:02", "[ESS]", -70, 2437)
        ))
        val scanResults = Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        // The scan-results receiver must be registered here; the last assert shows it is gone
        // after handling one broadcast.
        assertTrue(shadowOf(app).getReceiversForIntent(scanResults).any { it is WifiReceiver })
        app.sendBroadcast(scanResults)
        idle()

        // Reads the stored value through BackendAccount.field, which gives an empty string if the
        // key was never written.
        assertEquals("HomeNet, Cafe", BackendAccount.field(app, "ann@example.com", "nearWifi"))
        assertFalse(shadowOf(app).getReceiversForIntent(scanResults).any { it is WifiReceiver })
    }

    @Test
    @Config(shadows = [ListenerCapturingWifiScanClient::class], instrumentedPackages = ["com.lorlebex.wifisdk"])
    fun finishedScanNotifiesAndOpensTheResultsScreen() {
        wifiAvailable()
        // Hands the finished scan straight to the listener the app gave the shadowed client; the
        // !! fails if wifiAvailable did not start a scan.
        ListenerCapturingWifiScanClient.captured!!.onScanFinished(result(0, 1, 0, 0, 0))

        // The notification must exist under this id, with exactly one action (single() throws
        // otherwise) and a tap intent aimed at the results activity.
        val shown = notification(544)!!
        assertEquals(app.getString(R.string.new_network_detected), shown.title())
        assertEquals(app.getString(R.string.view_now), shown.actions.single().title.toString())
        val tap = shown.tapIntent()
        assertEquals(AutoWifiScanResultActivity::class.java.name, tap.component!!.className)

        // With only the second flag set, the sheet shows the vulnerable title and the
        // recommendation, with one check in red and another in green.
        val sheet = openResults(tap)
        assertEquals(app.getString(R.string.vulnerable_connection), sheet.findViewById<TextView>(R.id.txtWifiStatusTitle).text.toString())
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.txtRecommended).visibility)
        assertEquals(app.getColor(R.color.red), sheet.findViewById<TextView>(R.id.txtarp).currentTextColor)
        assertEquals(app.getColor(R.color.accent_green), sheet.findViewById<TextView>(R.id.txtwifiauth).currentTextColor)
    }

    @Test
    fun allChecksPassedShowsASecureConnectionAndClosingReturnsToTheApp() {
        // Builds the activity directly with a Gson-serialized result in the wifiScanResult extra,
        // here with every flag zero.
        val activity = Robolectric.buildActivity(
            AutoWifiScanResultActivity::class.java,
            Intent(app, AutoWifiScanResultActivity::class.java).putExtra("wifiScanResult", Gson().toJson(result(0, 0, 0, 0, 0)))
        ).setup().get()
        // The results appear in a dialog, so views are looked up in the dialog's window rather
        // than the activity's.
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        assertEquals(app.getString(R.string.secure_connection), sheet.findViewById<TextView>(R.id.txtWifiStatusTitle).text.toString())
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.txtRecommended).visibility)

        sheet.findViewById<View>(R.id.imgClose).performClick()
        idle()

        // Closing the sheet must start the intro activity and finish this one.
        assertEquals(IntroLogo::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutAutoScanTheUserIsAskedToScanManually() {
        // Turned off after setup turned it on, so connecting must post the manual-scan prompt
        // instead of starting a scan.
        DBUtil.setIsAutoEnableActive(false)
        wifiAvailable()

        val shown = notification(515)!!
        assertEquals(app.getString(R.string.mnaualscannotificationtitle), shown.title())
        assertEquals("StartManualWifiScan", shown.tapIntent().getStringExtra("DEEPLINK_DATA_KEY"))
        assertFalse(receiver.isScanning)
    }

    @Test
    fun deviceWithoutAMacIsListedWithTheDiscoveredName() {
        val client = WifiScanClient.Builder(app).build()
        // Seeds the client's hostname map by reflection, so it knows a hostname for this address
        // without any network lookup.
        ReflectionHelpers.setField(client, "hostnameByIp", hashMapOf("127.0.0.5" to "unknown"))
        // The ClassParameter names ArrayList because the reflective lookup needs the method's
        // exact declared parameter type.
        ReflectionHelpers.callInstanceMethod<Any>(client, "registerDevices", ClassParameter.from(ArrayList::class.java, arrayListOf("127.0.0.5")))
        // as discovery reports it: its own "Unknown" strings, not the literal
        val unknown = StringBuilder("Unknown").toString()
        ReflectionHelpers.callInstanceMethod<Any>(
            client, "mergeDevices", ClassParameter.from(List::class.java, listOf(DeviceInfo("127.0.0.5", unknown, unknown, "Office Printer")))
        )

        // single() throws if the merge left zero devices or more than one for the address.
        val device = ReflectionHelpers.callInstanceMethod<ArrayList<DeviceInfo>>(client, "buildDeviceInfoList").single()
        // The asserts expect the lower-case "unknown" from the hostname map rather than
        // discovery's "Unknown", the discovered name kept as is, and its first word as
        // manufacturer.
        assertEquals("unknown", device.macAddress)
        assertEquals("Office Printer", device.name)
        assertEquals("Office", device.manufacturer)
    }

    @Test
    fun discoveredMacFillsADevicePingFoundWithoutOne() {
        val client = WifiScanClient.Builder(app).build()
        ReflectionHelpers.setField(client, "hostnameByIp", hashMapOf("127.0.0.6" to "printer.lan"))
        ReflectionHelpers.callInstanceMethod<Any>(client, "registerDevices", ClassParameter.from(ArrayList::class.java, arrayListOf("127.0.0.6")))
        // Here discovery reports a MAC, while its other two fields stay "Unknown".
        ReflectionHelpers.callInstanceMethod<Any>(
            client, "mergeDevices", ClassParameter.from(List::class.java, listOf(DeviceInfo("127.0.0.6", "AA:BB:CC:11:22:33", "Unknown", "Unknown")))
        )

        val device = ReflectionHelpers.callInstanceMethod<ArrayList<DeviceInfo>>(client, "buildDeviceInfoList").single()
        assertEquals("AA:BB:CC:11:22:33", device.macAddress)
    }

    @Test
    @Config(shadows = [EmptySsidWifiInfo::class])
    fun withoutAnSsidTheWifiCallbackIsRegisteredOncePerClient() {
        val client = WifiScanClient.Builder(app).build()
        // With the empty SSID from EmptySsidWifiInfo, reading the Wi-Fi info registers a network
        // callback; the assert below expects exactly one on the fresh ConnectivityManager.
        client.getDeviceWifiInfo(app)

        assertEquals(1, shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.size)
    }

    /**
     * Pairs flags[i] with the i-th WifiItemName in declaration order; fewer flags than enum values
     * throws ArrayIndexOutOfBoundsException, and extra flags are ignored.
     */
    private fun result(vararg flags: Int) = WifiScanResult().apply {
        // Quoted the way WifiInfo reports SSIDs.
        ssid = "\"HomeNet\""
        setWifiItemList(ArrayList(WifiItemName.values().mapIndexed { i, name -> WifiItem(name, flags[i]) }))
    }

    private fun openResults(intent: Intent): View {
        // The activity shows its results in a dialog during setup, so the newest dialog's window
        // is the sheet.
        Robolectric.buildActivity(AutoWifiScanResultActivity::class.java, intent).setup()
        return ShadowDialog.getLatestDialog().window!!.decorView
    }
}

/** The stand-in backend's account record, created and read as the app's callables do. */
object BackendAccount {
    /**
     * Stores the email in the app's prefs, calls the signupemail callable, then idles the main
     * looper so the call's task completes before returning.
     */
    fun create(app: android.app.Application, email: String) {
        com.garnetia.Utils.SharedPrefUtils(app).setEmailUser(email)
        FirebaseFunctions.getInstance().getHttpsCallable("signupemail").call(hashMapOf("email" to email))
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * Reads the JSON record the backend stub keeps under "account:<email>"; a missing record
     * parses as {}, and optString returns an empty string for a missing key.
     */
    fun field(app: android.app.Application, email: String, key: String): String =
        org.json.JSONObject(
            app.getSharedPreferences("firebase_functions_backend", android.content.Context.MODE_PRIVATE).getString("account:$email", "{}")!!
        ).optString(key)
}
