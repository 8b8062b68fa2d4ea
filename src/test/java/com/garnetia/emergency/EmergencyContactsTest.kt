/*
 * Covers the emergency-contact screens: adding, editing, deleting, texting contacts, and what
 * contacts may see. It also covers a feature switch that needs contacts, the return-message photo
 * and the rating screen. Tests seed contacts with addContacts, open an activity with Robolectric,
 * click views and read the stored list back from prefs. list() gives the RecyclerView a fixed
 * layout so its rows have view holders. Dialogs that may appear are answered through
 * confirmIfAsked and clickInLatestDialog.
 */
package com.garnetia.emergency

import android.Manifest
import android.app.KeyguardManager
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garnetia.ChildInEmergency.ReturnMessage
import com.garnetia.Dialogs.AddContactDialog
import com.garnetia.Dialogs.RateUsDialog
import com.garnetia.EmergencyContacts.EditEmergencyContact
import com.garnetia.EmergencyContacts.EmergencyContactItem
import com.garnetia.EmergencyContacts.EmergencyContactsAccess
import com.garnetia.EmergencyContacts.EmergencyContactsActivity
import com.garnetia.Main.MainActivity
import com.garnetia.R
import com.garnetia.Services.EmergencyModeService1
import com.garnetia.Settings.LowBatterySettings
import com.garnetia.db.DBUtil
import com.garnetia.repositories.RoomRepository
import com.garnetia.room.database.HammerRoomDatabase
import com.garnetia.room.entity.GetStartedEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File

/** Emergency contacts list, add, edit, delete, access and notify by SMS. */
@RunWith(RobolectricTestRunner::class)
class EmergencyContactsTest : EmergencyTestBase() {

    /**
     * isFromGetStarted false opens the plain list, not the setup-flow variant.
     */
    private fun openContacts() = Robolectric.buildActivity(
        EmergencyContactsActivity::class.java,
        Intent().putExtra("isFromGetStarted", false)
    ).setup().get().also { idle() }

    private fun list(activity: EmergencyContactsActivity): RecyclerView =
        activity.findViewById<RecyclerView>(R.id.recyclerView).apply {
            // Without measure and layout the list has no bound rows, and
            // findViewHolderForAdapterPosition returns null. A 1080×1920 frame binds every row
            // these tests seed.
            measure(0, 0)
            layout(0, 0, 1080, 1920)
        }

    @Test
    fun emptyListOpensTheAddSheetWhichRefusesABlankNameAndStoresATypedContact() {
        val activity = openContacts()
        // With no contacts stored, the add sheet is already open under the tag "addContactDialog".
        val sheet = activity.supportFragmentManager.findFragmentByTag("addContactDialog") as AddContactDialog
        val view = sheet.requireView()

        view.findViewById<EditText>(R.id.et_pn).setText("2025550100")
        view.findViewById<Button>(R.id.saveContact).performClick()
        // A number alone is refused and nothing is stored.
        assertTrue(prefs.getEmergencyContacts().isEmpty())

        view.findViewById<EditText>(R.id.et_name).setText("Ann")
        view.findViewById<Button>(R.id.saveContact).performClick()
        confirmIfAsked(app.getString(R.string.yes))

        // Spaces are stripped before comparing, so the check does not depend on how the number is
        // formatted when stored.
        assertEquals(listOf("Ann" to "2025550100"), prefs.getEmergencyContacts().map { it.name to it.phoneNumber.replace(" ", "") })
        assertEquals(1, list(activity).adapter!!.itemCount)
    }

    @Test
    fun fromGetStartedTheContactsStepIsMarkedDoneOnceAContactExists() {
        val koin = GlobalContext.get()
        val repository: RoomRepository = koin.get()
        // Reads the first emission of the setup-step rows. single() fails unless exactly one row
        // exists.
        val row = { runBlocking(Dispatchers.IO) { repository.getStartedDetails().first() }.single() }
        // One row with every step unset, so only the screen can mark the contacts step.
        runBlocking(Dispatchers.IO) { repository.insertDetails(GetStartedEntity(1, false, false, false, false, false)) }
        addContacts(ann)

        Robolectric.buildActivity(EmergencyContactsActivity::class.java, Intent().putExtra("isFromGetStarted", true)).setup()
        // The mark is written asynchronously. The test polls for up to 15 s until the row shows
        // it.
        waitFor(15_000) { row().emergencyContact }

        assertTrue(row().emergencyContact)
        // The Koin database is closed at the end of the test.
        koin.get<HammerRoomDatabase>().close()
    }

    @Test
    fun tappingAContactTextsItThroughTheChosenSimAndMarksItNotified() {
        addContacts(ann, bob)
        DBUtil.setName("Me")
        DBUtil.setNumber("+15550199")
        // Not the default SIM, and SIM id 2, so the text must go out with subscription 2.
        prefs.setIsDefaultSim(false)
        prefs.setSimId(2)
        val rows = list(openContacts())

        // Row 1 is Bob, the second contact added.
        rows.findViewHolderForAdapterPosition(1)!!.itemView.performClick()

        assertEquals(
            listOf(RecordingSmsManager.Sms("+447700900123", app.getString(R.string.notifybysms, "Bob"), 2)),
            RecordingSmsManager.sent
        )
        // Only Bob's notify status turns true; Ann's stays false.
        assertEquals(listOf(false, true), prefs.getEmergencyContacts().map { it.notifyStatus })
    }

    @Test
    fun deletingFromTheListRemovesOnlyThatContactNotOnesWhoseNumberItContains() {
        // Amy's number 555010 lies inside +15550100, the first contact's number. A substring match
        // would therefore remove or replace both.
        val amy = EmergencyContactItem("Amy", "+1", "555010", false)
        addContacts(ann, amy)
        val rows = list(openContacts())

        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.contextMenu).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's click listener is called directly with the delete item, then the
        // confirmation is accepted.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.delete_emergency_contact))
        clickInLatestDialog(app.getString(R.string.sure))

        assertEquals(listOf("Amy"), prefs.getEmergencyContacts().map { it.name })
        assertEquals(1, rows.adapter!!.itemCount)
    }

    @Test
    fun leavingRightAfterTheAddSheetClosesWhenAReviewIsDueDoesNotCrash() {
        // The rating prompt is due, since its stored date has passed.
        DBUtil.setAppReviewInAppDuration("3")
        DBUtil.setDateToShowAppReview("2020-01-01")
        val controller = Robolectric.buildActivity(EmergencyContactsActivity::class.java, Intent().putExtra("isFromGetStarted", false)).setup()
        idle()
        (controller.get().supportFragmentManager.findFragmentByTag("addContactDialog") as AddContactDialog).dismiss()
        idle()

        // The activity is destroyed within 700 ms of the sheet closing. The stored date must stay
        // unchanged and nothing may crash.
        controller.pause().stop().destroy()
        idle(700)

        assertEquals("2020-01-01", DBUtil.getDateToShowAppReview())
    }

    /**
     * The edit screen takes the contact's name, phone, country code and notify status as extras.
     */
    private fun openEdit(contact: EmergencyContactItem) = Robolectric.buildActivity(
        EditEmergencyContact::class.java,
        Intent().putExtra("name", contact.name).putExtra("phone", contact.phoneNumber)
            .putExtra("countryCode", contact.countryCode).putExtra("notifyStatus", contact.notifyStatus)
    ).setup().get()

    @Test
    fun editReplacesOnlyTheEditedContact() {
        val amy = EmergencyContactItem("Amy", "+1", "555010", false)
        addContacts(ann, amy)
        val activity = openEdit(ann)

        activity.findViewById<EditText>(R.id.et_name).setText("Ann Lee")
        activity.findViewById<TextView>(R.id.positive).performClick()
        confirmIfAsked(app.getString(R.string.yes))

        // The edited contact is replaced and Amy is left as she was. The screen finishes.
        assertEquals(setOf("Amy", "Ann Lee"), prefs.getEmergencyContacts().map { it.name }.toSet())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deleteOnTheEditScreenKeepsContactsWhoseNumberIsContainedInIt() {
        val amy = EmergencyContactItem("Amy", "+1", "555010", false)
        addContacts(ann, amy)
        val activity = openEdit(ann)

        activity.findViewById<TextView>(R.id.negative).performClick()
        clickInLatestDialog(app.getString(R.string.sure))

        assertEquals(listOf("Amy"), prefs.getEmergencyContacts().map { it.name })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun accessScreenStoresWhatContactsMaySee() {
        val activity = Robolectric.buildActivity(EmergencyContactsAccess::class.java).setup().get()
        val location = activity.findViewById<SwitchMaterial>(R.id.locationAccessSwitch)
        // Location access starts on. One tap turns it off and leaves audio access on.
        assertTrue(location.isChecked)

        location.performClick()

        assertFalse(prefs.getECLocationAccess())
        assertTrue(prefs.getECAudioAccess())
    }

    @Test
    fun featureScreenSendsTheUserToContactsWhenThereAreNone() {
        DBUtil.setisUserLogged(true)
        grant(Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val activity = Robolectric.buildActivity(LowBatterySettings::class.java).setup().get()

        // With no contacts stored, switching the low-battery notice on opens MainActivity flagged
        // to show contacts. The setting stays off.
        activity.findViewById<SwitchMaterial>(R.id.lowBatteryNoticeSwitch).performClick()

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra(MainActivity.OPEN_EMERGENCY_CONTACTS, false))
        assertFalse(prefs.getLowBatterySms())
    }

    @Test
    fun leavingTheReturnMessageTakesAPictureForTheContacts() {
        grant(Manifest.permission.CAMERA)
        // A locked keyguard and camera permission. idle(1100) lets the screen's startup delay pass
        // before it is paused.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val controller = Robolectric.buildActivity(ReturnMessage::class.java).setup()
        idle(1100)

        controller.pause()

        // Pausing starts EmergencyModeService1 with DISMISSED_SELFIE. Running that intent in the
        // service leaves a file named dismissed_… in filesDir/emergency.
        val started = shadowOf(app).nextStartedService
        assertEquals(EmergencyModeService1::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("DISMISSED_SELFIE", false))
        Robolectric.buildService(EmergencyModeService1::class.java, started).create().startCommand(0, 1)
        assertTrue(File(app.filesDir, "emergency").list()!!.any { it.startsWith("dismissed_") })
    }

    @Test
    fun lowRatingAsksForACommentAndEveryRatingIsRemembered() {
        val activity = Robolectric.buildActivity(RateUsDialog::class.java).setup().get()

        activity.findViewById<ImageView>(R.id.star1).performClick()
        // One star reveals the comment box. Submitting marks the app rated and finishes the
        // screen.
        assertTrue(activity.findViewById<EditText>(R.id.comments).isShown)
        activity.findViewById<Button>(R.id.submit_button).performClick()

        assertTrue(prefs.getAppRated())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun threeStarsCloseTheRatingOnlyOnceTheStoreHasAnswered() {
        val activity = Robolectric.buildActivity(RateUsDialog::class.java).setup().get()

        activity.findViewById<ImageView>(R.id.star3).performClick()
        // Right after the tap, the store request is still pending, so the screen stays open until
        // the looper runs.
        assertFalse("the review request is still pending", activity.isFinishing)
        idle()

        // no Play Store here: the store page opens instead of the in-app review
        assertEquals("market://details?id=com.garnetia", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(prefs.getAppRated())
        assertTrue(activity.isFinishing)
    }
}
