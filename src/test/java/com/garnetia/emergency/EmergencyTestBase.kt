package com.garnetia.emergency

import android.app.Dialog
import android.app.PendingIntent
import android.content.pm.PackageManager
import android.telephony.SmsManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import com.garnetia.AppTestBase
import com.garnetia.EmergencyContacts.EmergencyContactItem
import com.garnetia.start.hostStartsAppProcess
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.util.ReflectionHelpers

/** Records every SMS with the subscription (SIM) of the SmsManager that sent it. */
@Implements(SmsManager::class)
class RecordingSmsManager : ShadowSmsManager() {
    @RealObject
    private lateinit var manager: SmsManager

    data class Sms(val to: String, val text: String, val subId: Int)

    @Implementation
    override fun sendTextMessage(
        destinationAddress: String?, scAddress: String?, text: String?,
        sentIntent: PendingIntent?, deliveryIntent: PendingIntent?
    ) {
        super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent)
        sent += Sms(destinationAddress!!, text!!, ReflectionHelpers.getField(manager, "mSubId"))
    }

    companion object {
        val sent = mutableListOf<Sms>()
        /** SmsManager's id for "the default SIM" (SubscriptionManager.DEFAULT_SUBSCRIPTION_ID). */
        const val DEFAULT_SIM = Int.MAX_VALUE
    }
}

@Config(shadows = [RecordingSmsManager::class])
abstract class EmergencyTestBase : AppTestBase() {
    val ann = EmergencyContactItem("Ann", "+1", "5550100", false)
    val bob = EmergencyContactItem("Bob", "+44", "7700 900123", false)

    @Before
    fun freshState() {
        RecordingSmsManager.sent.clear()
        // SMS go through the context's SmsManager (a new one per test application, so it gets
        // this class's recording shadow)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
        // process-wide singletons made by earlier tests hold those tests' applications
        ReflectionHelpers.setStaticField(LocalBroadcastManager::class.java, "mInstance", null)
        resetWorkManager()
    }

    @After
    fun resetWork() = resetWorkManager()

    @Suppress("RestrictedApi")
    private fun resetWorkManager() {
        WorkManagerImpl.setDelegate(null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
        ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
    }

    fun addContacts(vararg contacts: EmergencyContactItem) = prefs.addEmergencyContacts(arrayListOf(*contacts))

    /** The app's process starts as the start command starts it: WorkManager comes from the manifest's startup provider. */
    fun startAppProcess() = hostStartsAppProcess(app)

    /** Runs the main looper until `condition` holds, for work done on other threads. */
    fun waitFor(ms: Long = 2000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    fun smsTo(): List<String> = RecordingSmsManager.sent.map { it.to }

    fun findText(root: View, text: String): TextView? {
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) findText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Clicks the button labelled `text` in the dialog on top (setAlertDialog's dialogs). */
    fun clickInLatestDialog(text: String) {
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        findText(dialog.window!!.decorView, text)!!.performClick()
        idle()
    }

    /** Confirms the "save anyway" question when the number picker could not validate the number. */
    fun confirmIfAsked(text: String) {
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing && findText(dialog.window!!.decorView, text) != null) clickInLatestDialog(text)
    }
}
