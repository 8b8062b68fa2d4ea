/*
 * Keeps the app's settings and state in one private SharedPreferences file, with a getter/setter
 * pair for each key and a default that each getter returns when the key is unset. Every method
 * first calls getSharedPref(), which resolves the file through the nullable mContext. Reads then
 * fall back to their defaults and writes are dropped when no file is available. Most setters only
 * store a value. A few first compare with the stored value and, only on a real change, log an
 * analytics event and sometimes call triggerEvent before writing. Lists are kept as JSON strings,
 * and Kotlin properties at the end forward to the same functions.
 */
package com.garnetia.Utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import com.garnetia.EmergencyContacts.EmergencyContactItem
import com.garnetia.Notifications.RetentionNotifications
import com.garnetia.Notifications.Triggers
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * A new instance can be built from any Context. No state is cached, so each call reads or writes
 * the shared file directly, and separate instances see each other's writes.
 */
class SharedPrefUtils(context: Context) {

    /**
     * This is public and mutable. If it is null, getSharedPref() returns null, every write is
     * skipped, getNotificationTitle returns null, and the other getters return their defaults. The
     * analytics, triggerEvent and alarm calls below are also skipped through the ?. guards.
     */
    var mContext: Context? = context
    /**
     * This is the preferences file name passed to getSharedPreferences. Changing it points every
     * key at a different, empty file, so all stored settings would read back as defaults.
     */
    private val preferences = "HAMMER_SECURITY"

    /**
     * This is resolved again on every call instead of being stored in a field, so a later change
     * to mContext takes effect right away.
     */
    private fun getSharedPref(): SharedPreferences? {
        return try {
            mContext?.getSharedPreferences(
                preferences, Context.MODE_PRIVATE
            )
        } catch (e: Exception) {
            // Any exception from the lookup is swallowed here. Callers cannot tell "file
            // unavailable" apart from "key unset", because both end in the getter's default.
            null
        }
    }

    fun setIsRearPic(value: Boolean) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // getter called right after sees the new value even before it reaches disk.
        getSharedPref()?.edit()?.putBoolean("rearPic", value)?.apply()
    }

    fun getIsRearPic(): Boolean = getSharedPref()?.getBoolean("rearPic", false) ?: false

    fun setIs5Minutes(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("is5Minutes", value)?.apply()
    }

    fun getIs5Minutes(): Boolean = getSharedPref()?.getBoolean("is5Minutes", false) ?: false

    fun setFakeShutdownState(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("fakeShutdown", value)?.apply()
    }

    fun getFakeShutdownState(): Boolean = getSharedPref()?.getBoolean("fakeShutdown", false) ?: false

    fun setFakeShutdownAlwaysOn(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("FakeShutdownAlwaysOn", value)?.apply()
    }

    /**
     * Unlike most flags here, this one reads as true until something stores false.
     */
    fun getFakeShutdownAlwaysOn(): Boolean = getSharedPref()?.getBoolean("FakeShutdownAlwaysOn", true) ?: true

    fun setFakeShutdownLock(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("FakeShutdownLock", value)?.apply()
    }

    fun getFakeShutdownLock(): Boolean = getSharedPref()?.getBoolean("FakeShutdownLock", false) ?: false

    fun setReadOtp(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("readOtp", value)?.apply()
    }

    fun getReadOtp(): Boolean = getSharedPref()?.getBoolean("readOtp", false) ?: false

    fun setFakeShutdownWorked(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("FakeShutdownWorked", value)?.apply()
    }

    fun getFakeShutdownWorked(): Boolean = getSharedPref()?.getBoolean("FakeShutdownWorked", false) ?: false

    fun setFakeShutdownV2(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("FakeShutdownV2", value)?.apply()
    }

    fun getFakeShutdownV2(): Boolean = getSharedPref()?.getBoolean("FakeShutdownV2", false) ?: false

    fun setFakeShutdownV2Filter(filter: String) {
        getSharedPref()?.edit()?.putString("FakeShutdownV2Filter", filter)?.apply()
    }

    /**
     * The getter returns an empty string both when the key was never written and when the file is
     * unavailable.
     */
    fun getFakeShutdownV2Filter(): String = getSharedPref()?.getString("FakeShutdownV2Filter", "") ?: ""

    fun setAppLock(value: Boolean) {
        // The comparison uses getAppLock(), which includes its default. On a fresh install,
        // setAppLock(false) therefore returns here: no analytics event is sent and no key is
        // written, yet the getter still reads false. Only a real change reaches the lines below.
        if(getAppLock() == value) {
            return
        }
        val bundle = Bundle()
        bundle.putBoolean("enabled", value)
        // This runs before the preference write, so the event is logged even if the write is then
        // skipped for lack of a preferences file.
        mContext?.firebaseAnalytics("tap_applock")
        getSharedPref()?.edit()?.putBoolean("AppLock", value)?.apply()
    }

    fun getAppLock(): Boolean = getSharedPref()?.getBoolean("AppLock", false) ?: false

    fun setAppLockFingerprint(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("AppLockFingerprint", value)?.apply()
    }

    fun getAppLockFingerprint(): Boolean = getSharedPref()?.getBoolean("AppLockFingerprint", false) ?: false

    fun setECVideoAccess(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("ECVideoAccess", value)?.apply()
    }

    /**
     * The four EC access flags below all default to true, so access counts as granted until it is
     * explicitly turned off.
     */
    fun getECVideoAccess(): Boolean = getSharedPref()?.getBoolean("ECVideoAccess", true) ?: true

    fun setECPicturesAccess(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("ECPicturesAccess", value)?.apply()
    }

    fun getECPicturesAccess(): Boolean = getSharedPref()?.getBoolean("ECPicturesAccess", true) ?: true

    fun setECAudioAccess(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("ECAudioAccess", value)?.apply()
    }

    fun getECAudioAccess(): Boolean = getSharedPref()?.getBoolean("ECAudioAccess", true) ?: true

    fun setECLocationAccess(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("ECLocationAccess", value)?.apply()
    }

    fun getECLocationAccess(): Boolean = getSharedPref()?.getBoolean("ECLocationAccess", true) ?: true

    fun setFakeShutdownEnabled(value: Boolean) {
        // The guard works the same way as in setAppLock. Note that the stored key is
        // "fakeShutdownDialog", not the "fakeShutdown" key used by setFakeShutdownState.
        if(getFakeShutdownEnabled() == value) {
            return
        }
        val bundle = Bundle()
        bundle.putBoolean("enabled", value)
        mContext?.firebaseAnalytics("tap_fakeshutdown")
        getSharedPref()?.edit()?.putBoolean("fakeShutdownDialog", value)?.apply()
    }

    fun getFakeShutdownEnabled(): Boolean = getSharedPref()?.getBoolean("fakeShutdownDialog", false) ?: false

    fun setFakeAirplaneMode(value: Boolean) {
        if(getFakeAirplaneMode() == value) {
            return
        }

        val bundle = Bundle()
        bundle.putBoolean("enabled", value)
        mContext?.firebaseAnalytics("tap_fakeairplanemode")

        // triggerEvent is called only when the mode is switched on, and the guard above means it
        // runs only on an off-to-on change. It runs before the write below, so at that moment the
        // stored flag still holds false.
        if (value) {
            mContext?.run {
                triggerEvent(this, Triggers.CATEGORY_9_FAKE_AIRPLANE_MODE_ENABLED)
            }
        }

        getSharedPref()?.edit()?.putBoolean("FakeAirplaneMode", value)?.apply()
    }

    fun getFakeAirplaneMode(): Boolean = getSharedPref()?.getBoolean("FakeAirplaneMode", false) ?: false

    fun setEmergencyOnFakeAirplane(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("EmergencyOnFakeAirplane", value)?.apply()
    }

    fun getEmergencyOnFakeAirplane(): Boolean = getSharedPref()?.getBoolean("EmergencyOnFakeAirplane", false) ?: false

    fun setPanicButtonTile(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("PanicButtonTile", value)?.apply()
    }

    fun getPanicButtonTile(): Boolean = getSharedPref()?.getBoolean("PanicButtonTile", false) ?: false

    fun setNotificationTitle(title: String) {
        getSharedPref()?.edit()?.putString("NotificationTitle", title)?.apply()
    }

    /**
     * The return type is nullable, but null comes back only when the preferences file cannot be
     * resolved. A missing key gives an empty string.
     */
    fun getNotificationTitle(): String? = getSharedPref()?.let { it.getString("NotificationTitle", "") ?: "" }

    fun setNotificationButton1(btnText: String) {
        getSharedPref()?.edit()?.putString("NotificationButton1", btnText)?.apply()
    }

    fun getNotificationButton1(): String = getSharedPref()?.getString("NotificationButton1", "") ?: ""

    fun setNotificationButton2(btnText: String) {
        getSharedPref()?.edit()?.putString("NotificationButton2", btnText)?.apply()
    }

    fun getNotificationButton2(): String = getSharedPref()?.getString("NotificationButton2", "") ?: ""

    fun setFakeAirplaneTimeBuffer(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("FakeAirplaneTimeBuffer", value)?.apply()
    }

    /**
     * This defaults to true when the key is unset.
     */
    fun getFakeAirplaneTimeBuffer(): Boolean = getSharedPref()?.getBoolean("FakeAirplaneTimeBuffer", true) ?: true

    fun setPanicButton(value: Boolean) {
        // As with the other guarded setters, repeating the current value sends no analytics event
        // and does not call triggerEvent again.
        if(getPanicButton() == value) {
            return
        }
        val bundle = Bundle()
        bundle.putBoolean("enabled", value)
        mContext?.firebaseAnalytics("tap_panicbutton")
        // Only enabling the feature is reported to triggerEvent. Disabling it only logs analytics
        // and writes false.
        if (value) {
            mContext?.run {
                triggerEvent(this, Triggers.CATEGORY_8_PANIC_BUTTON_ENABLED)
            }
        }
        getSharedPref()?.edit()?.putBoolean("panicButton", value)?.apply()
    }

    fun getPanicButton(): Boolean = getSharedPref()?.getBoolean("panicButton", false) ?: false

    fun setPanicPowerButton(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("panicPowerButton", value)?.apply()
    }

    fun getPanicPowerButton(): Boolean = getSharedPref()?.getBoolean("panicPowerButton", false) ?: false

    fun setWebsiteAccess(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("websiteAccess", value)?.apply()
    }

    fun getWebsiteAccess(): Boolean = getSharedPref()?.getBoolean("websiteAccess", false) ?: false

    fun setCollisionDetector(value: Boolean) {
        // This is a change-only guard. The analytics event "tap_collisiondetector" fires once per
        // actual toggle.
        if(getCollisionDetector() == value) {
            return
        }
        val bundle = Bundle()
        bundle.putBoolean("enabled", value)
        mContext?.firebaseAnalytics("tap_collisiondetector")
        getSharedPref()?.edit()?.putBoolean("collisionDetector", value)?.apply()
    }

    fun getCollisionDetector(): Boolean = getSharedPref()?.getBoolean("collisionDetector", false) ?: false

    fun setLowBatterySms(value: Boolean) {
        // The same change-only guard applies, so redundant calls cost one read and return.
        if(getLowBatterySms() == value) {
            return
        }
        val bundle = Bundle()
        bundle.putBoolean("enabled", value)
        mContext?.firebaseAnalytics("tap_lowbatterysms")
        getSharedPref()?.edit()?.putBoolean("lowBatterySms", value)?.apply()
    }

    fun getLowBatterySms(): Boolean = getSharedPref()?.getBoolean("lowBatterySms", false) ?: false

    fun setIntruderSelfie(value: Boolean) {
        // On an off-to-on change, this logs analytics, then calls triggerEvent, and then stores
        // true. Turning the feature off skips the trigger.
        if (getIntruderSelfie() == value) {
            return
        }
        val bundle = Bundle()
        bundle.putBoolean("enabled", value)
        mContext?.firebaseAnalytics("tap_intruderselfie")

        if (value) {
            mContext?.run {
                triggerEvent(this, Triggers.CATEGORY_10_INTRUDER_SELFIE_ENABLED)
            }
        }
        getSharedPref()?.edit()?.putBoolean("intruderSelfie", value)?.apply()
    }

    fun getIntruderSelfie(): Boolean = getSharedPref()?.getBoolean("intruderSelfie", false) ?: false

    /**
     * This is a plain counter with no bounds check. Callers own the increment and reset logic, and
     * it reads 0 until first written.
     */
    fun setAttemptsIntruderSelfie(value: Int) {
        getSharedPref()?.edit()?.putInt("attemptsIntruder", value)?.apply()
    }

    fun getAttemptsIntruderSelfie(): Int = getSharedPref()?.getInt("attemptsIntruder", 0) ?: 0

    fun setAttemptsIntruderSelfieAppLock(value: Int) {
        getSharedPref()?.edit()?.putInt("AppLockAttemptsIntruderSelfie", value)?.apply()
    }

    fun getAttemptsIntruderSelfieAppLock(): Int = getSharedPref()?.getInt("AppLockAttemptsIntruderSelfie", 0) ?: 0

    fun setAttemptsSettings(value: Int) {
        getSharedPref()?.edit()?.putInt("AttemptsSettings", value)?.apply()
    }

    /**
     * This defaults to 3 rather than 0, so an unset value reads as three attempts.
     */
    fun getAttemptsSettings(): Int = getSharedPref()?.getInt("AttemptsSettings", 3) ?: 3

    fun setIsUnlocked(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("IsUnlocked", value)?.apply()
    }

    fun getIsUnlocked(): Boolean = getSharedPref()?.getBoolean("IsUnlocked", false) ?: false

    /**
     * This stores whatever package name the caller passes. The getter returns an empty string when
     * nothing has been stored.
     */
    fun setLockInProgress(packageName: String) {
        getSharedPref()?.edit()?.putString("LockInProgress", packageName)?.apply()
    }

    fun getLockInProgress(): String = getSharedPref()?.getString("LockInProgress", "") ?: ""

    fun setUnlockedFirstTime(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("UnlockedFirstTime", value)?.apply()
    }

    /**
     * This defaults to true, so it reads true until a caller stores false.
     */
    fun getUnlockedFirstTime(): Boolean = getSharedPref()?.getBoolean("UnlockedFirstTime", true) ?: true

    fun setIsFakeShutdownUnlocked(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("IsFakeShutdownUnlocked", value)?.apply()
    }

    fun getIsFakeShutdownUnlocked(): Boolean = getSharedPref()?.getBoolean("IsFakeShutdownUnlocked", false) ?: false

    /**
     * The emergency PIN and the PIN below are kept under separate keys. Each is stored exactly as
     * given, and each reads as an empty string until set.
     */
    fun setEmergencyPin(pin: String) {
        getSharedPref()?.edit()?.putString("EmergencyPin", pin)?.apply()
    }

    fun getEmergencyPin(): String = getSharedPref()?.getString("EmergencyPin", "") ?: ""

    fun setPin(pin: String) {
        getSharedPref()?.edit()?.putString("Pin", pin)?.apply()
    }

    fun getPin(): String = getSharedPref()?.getString("Pin", "") ?: ""

    fun setCalculatorEnabled(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("CalculatorEnabled", value)?.apply()
    }

    fun getCalculatorEnabled(): Boolean = getSharedPref()?.getBoolean("CalculatorEnabled", false) ?: false

    fun setFingerprintOnCalculator(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("FingerprintOnCalculator", value)?.apply()
    }

    /**
     * This defaults to true when the key is unset.
     */
    fun getFingerprintOnCalculator(): Boolean = getSharedPref()?.getBoolean("FingerprintOnCalculator", true) ?: true

    fun setCrashingEnabled(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("CrashingEnabled", value)?.apply()
    }

    fun getCrashingEnabled(): Boolean = getSharedPref()?.getBoolean("CrashingEnabled", false) ?: false

    fun setHasUserBeenWarned(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("UserWarned", value)?.apply()
    }

    fun getHasUserBeenWarned(): Boolean = getSharedPref()?.getBoolean("UserWarned", false) ?: false

    fun setSwitchTutorialShown(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("SwitchTutorial", value)?.apply()
    }

    fun getSwitchTutorialShown(): Boolean = getSharedPref()?.getBoolean("SwitchTutorial", false) ?: false

    fun setTriggeredBy(trigger: String) {
        getSharedPref()?.edit()?.putString("Trigger", trigger)?.apply()
    }

    fun getTriggeredBy(): String = getSharedPref()?.getString("Trigger", "") ?: ""

    fun setSubscription(state: String) {
        // There is no change check here. Each call with "active" calls triggerEvent again, even if
        // the stored state is already "active". Any other state is just written.
        if (state == "active") {
            mContext?.run {
                triggerEvent(this, Triggers.CATEGORY_11_SUBSCRIBED)
            }
        }
        getSharedPref()?.edit()?.putString("Subscription", state)?.apply()
    }

    /**
     * An unset subscription reads as "active", which is the same string that makes setSubscription
     * call triggerEvent.
     */
    fun getSubscription(): String = getSharedPref()?.getString("Subscription", "active") ?: "active"

    fun setSubscriptionPlan(state: String) {
        getSharedPref()?.edit()?.putString("SubscriptionPlan", state)?.apply()
    }

    /**
     * The defaults for plan ("codes") and payment type ("none") are returned whenever those keys
     * are unset.
     */
    fun getSubscriptionPlan(): String = getSharedPref()?.getString("SubscriptionPlan", "codes") ?: "codes"

    fun setPaymentType(state: String) {
        getSharedPref()?.edit()?.putString("PaymentType", state)?.apply()
    }

    fun getPaymentType(): String = getSharedPref()?.getString("PaymentType", "none") ?: "none"

    fun setSubscriptionPeriod(period: Long) {
        // The period is written first. Because apply() updates memory immediately, anything the
        // following calls read back through getSubscriptionPeriod() sees the new value.
        getSharedPref()?.edit()?.putLong("SubscriptionPeriod", period)?.apply()
        // Both alarm names are scheduled on every call, regardless of whether the period changed.
        // scheduleAlarm is called on the context with just these string tags.
        mContext?.scheduleAlarm("IS_12_HOURS_BEFOR_SUBS_ENDS")
        mContext?.scheduleAlarm("IS_SUBS_ENDED")
        // This receives mContext as it stands, which may be null.
        setDailyCheckPermissionsReminder(mContext)
    }

    /**
     * This reads 0L until a period has been stored.
     */
    fun getSubscriptionPeriod(): Long = getSharedPref()?.getLong("SubscriptionPeriod", 0L) ?: 0L

    fun setTestMode(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("testMode", value)?.apply()
    }

    fun getTestMode(): Boolean = getSharedPref()?.getBoolean("testMode", false) ?: false

    fun setCodeUsed(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("codeUsed", value)?.apply()
    }

    fun getCodeUsed(): Boolean = getSharedPref()?.getBoolean("codeUsed", false) ?: false

    fun setIsPromoCodeActive(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("IsPromoCodeActive", value)?.apply()
    }

    fun getIsPromoCodeActive(): Boolean = getSharedPref()?.getBoolean("IsPromoCodeActive", false) ?: false

    fun setAppRated(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("appRated", value)?.apply()
    }

    fun getAppRated(): Boolean = getSharedPref()?.getBoolean("appRated", false) ?: false

    fun setAccuracyData(state: String) {
        getSharedPref()?.edit()?.putString("accuracyData", state)?.apply()
    }

    fun getAccuracyData(): String = getSharedPref()?.getString("accuracyData", "") ?: ""

    fun setIsVideoRecording(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("IsVideoRecording", value)?.apply()
    }

    fun getIsVideoRecording(): Boolean = getSharedPref()?.getBoolean("IsVideoRecording", false) ?: false

    fun setIsDefaultSim(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("DefaultSim", value)?.apply()
    }

    /**
     * Both the default-SIM flag (true) and the SIM id (1) have non-zero defaults, so an untouched
     * install reads as default SIM with id 1.
     */
    fun getIsDefaultSim(): Boolean = getSharedPref()?.getBoolean("DefaultSim", true) ?: true

    fun setSimId(id: Int) {
        getSharedPref()?.edit()?.putInt("SimId", id)?.apply()
    }

    fun getSimId(): Int = getSharedPref()?.getInt("SimId", 1) ?: 1

    fun setLogIndex(index: Int) {
        getSharedPref()?.edit()?.putInt("logIndex", index)?.apply()
    }

    /**
     * This reads 0 until a log index has been stored.
     */
    fun getLogIndex(): Int = getSharedPref()?.getInt("logIndex", 0) ?: 0

    fun setIsLoggingEvents(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("IsLoggingEvents", value)?.apply()
    }

    fun getIsLoggingEvents(): Boolean = getSharedPref()?.getBoolean("IsLoggingEvents", false) ?: false

    fun setEmailUser(email: String) {
        val normalized = email.lowercase(Locale.getDefault()).trim()
        getSharedPref()?.edit()?.putString("emailUser", normalized)?.apply()
    }

    fun getEmailUser(): String = getSharedPref()?.getString("emailUser", "") ?: ""

    fun setProvisionalEmailUser(email: String) {
        // The provisional address gets the same lowercase-then-trim treatment under its own key,
        // so comparing it with getEmailUser() is not thrown off by case or outer spaces.
        val normalized = email.lowercase(Locale.getDefault()).trim()
        getSharedPref()?.edit()?.putString("provisionalEmailUser", normalized)?.apply()
    }

    fun getProvisionalEmailUser(): String = getSharedPref()?.getString("provisionalEmailUser", "") ?: ""

    fun setInviteCode(inviteCode: String) {
        getSharedPref()?.edit()?.putString("mInviteCode", inviteCode)?.apply()
    }

    fun getInviteCode(): String = getSharedPref()?.getString("mInviteCode", "") ?: ""

    fun addEmergencyContacts(contacts: ArrayList<EmergencyContactItem>) {
        // The editor is null when no preferences file is available. The JSON is still built below,
        // but nothing is stored.
        val editor = getSharedPref()?.edit()

        val jsonArray = JSONArray()
        // The whole list is serialised each time and replaces the previous value, so there is no
        // append or merge. An empty list stores "[]".
        for (contact in contacts) {
            val jsonObj = JSONObject()
            jsonObj.put("name", contact.name)
            jsonObj.put("countryCode", contact.countryCode)
            jsonObj.put("phoneNumber", contact.phoneNumber)
            // notifyStatus is written as a JSON boolean, which getEmergencyContacts reads back
            // with optBoolean.
            jsonObj.put("notifyStatus", contact.notifyStatus)
            jsonArray.put(jsonObj)
        }
        editor?.putString("EmergencyContacts", jsonArray.toString())
        editor?.apply()
    }

    fun getEmergencyContacts(): MutableList<EmergencyContactItem> {
        // A missing key, or an unavailable file, gives "[]", which parses to an empty list. A
        // stored string that is not valid JSON makes the JSONArray constructor throw.
        val json = getSharedPref()?.getString("EmergencyContacts", "[]") ?: "[]"
        val jsonArray = JSONArray(json)
        val items = mutableListOf<EmergencyContactItem>()

        for (i in 0 until jsonArray.length()) {
            // The cast assumes every element is a JSON object, as addEmergencyContacts writes
            // them. Any other element type throws ClassCastException.
            val json = jsonArray.get(i) as JSONObject
            // Get the value using a key
            val countryCode = if (json.has("countryCode")) json.getString("countryCode") else ""
            // Unlike the country code, name and phoneNumber are required. getString throws
            // JSONException if either is missing, which aborts the whole read.
            val name = json.getString("name")
            val phoneNumber = json.getString("phoneNumber")
            // If notifyStatus is missing or not a boolean, it becomes false. For example,
            // {"name":"A","phoneNumber":"1"} yields a contact with countryCode "" and notifyStatus
            // false.
            val notifyStatus = json.optBoolean("notifyStatus", false)
            items.add(EmergencyContactItem(name, countryCode, phoneNumber, notifyStatus))
        }

        return items
    }

    fun addRetentionNotifications(notifications: ArrayList<RetentionNotifications>) {
        val editor = getSharedPref()?.edit()

        val jsonArray = JSONArray()
        for (notification in notifications) {
            val jsonObj = JSONObject()
            // Only the enum constant's name is saved, under the key "id".
            jsonObj.put("id", notification.name)
            jsonArray.put(jsonObj)
        }
        editor?.putString("RetentionNotifications", jsonArray.toString())
        // As with contacts, the stored array is replaced wholesale on each call.
        editor?.apply()
    }

    fun getRetentionNotifications(): MutableList<RetentionNotifications> {
        val json = getSharedPref()?.getString("RetentionNotifications", "[]") ?: "[]"
        val jsonArray = JSONArray(json)
        val items = mutableListOf<RetentionNotifications>()

        for (i in 0 until jsonArray.length()) {
            val json = jsonArray.get(i) as JSONObject
            // Get the value using a key
            val id = json.getString("id")
            // valueOf throws IllegalArgumentException if a stored name matches no current
            // constant, for instance after a constant is renamed. One bad entry fails the whole
            // read.
            items.add(RetentionNotifications.valueOf(id))
        }

        return items
    }

    fun setLockedApps(lockedApps: Set<String>) {
        // The set is stored as given under "NewLockedApps". Callers that change the membership
        // should pass a new set rather than mutate one obtained from getLockedApps().
        getSharedPref()?.edit()?.putStringSet("NewLockedApps", lockedApps)?.apply()
    }

    /**
     * By the SharedPreferences contract, the set returned by getStringSet must not be modified.
     * Copy it before adding or removing package names.
     */
    fun getLockedApps(): Set<String> =
        getSharedPref()?.getStringSet("NewLockedApps", setOf()) ?: setOf()

    fun setUnlockedApps(unlockedApps: Set<String>) {
        getSharedPref()?.edit()?.putStringSet("UnlockedApps", unlockedApps)?.apply()
    }

    /**
     * The same no-modify rule applies to this returned set.
     */
    fun getUnlockedApps(): Set<String> =
        getSharedPref()?.getStringSet("UnlockedApps", setOf()) ?: setOf()

    fun setIsDeviceUnlocked(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("DeviceUnlocked", value)?.apply()
    }

    fun isDeviceUnlocked(): Boolean = getSharedPref()?.getBoolean("DeviceUnlocked", false) ?: false

    fun setIsEmergencyModeOn(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("IsEmergencyModeOn", value)?.apply()
    }

    fun isEmergencyModeOn(): Boolean = getSharedPref()?.getBoolean("IsEmergencyModeOn", false) ?: false

    fun setPermissionsBeingGranted(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("PermissionsBeingGranted", value)?.apply()
    }

    fun arePermissionsBeingGranted(): Boolean = getSharedPref()?.getBoolean("PermissionsBeingGranted", false) ?: false

    fun setNoSupportMP4(value: Boolean) {
        // The value is stored under "supportsMP4" and reads false when unset.
        getSharedPref()?.edit()?.putBoolean("supportsMP4", value)?.apply()
    }

    fun getNoSupportMP4(): Boolean = getSharedPref()?.getBoolean("supportsMP4", false) ?: false

    fun setAdRewardDays(value: Int) {
        getSharedPref()?.edit()?.putInt("AdRewardDays", value)?.apply()
    }

    /**
     * An unset reward reads as 3 days.
     */
    fun getAdRewardDays(): Int = getSharedPref()?.getInt("AdRewardDays", 3) ?: 3

    fun setAdWatched(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("AdWatched", value)?.apply()
    }

    fun getAdWatched(): Boolean = getSharedPref()?.getBoolean("AdWatched", false) ?: false

    fun setMiui1ButtonClicked(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("Miui1ButtonClicked", value)?.apply()
    }

    fun getMiui1ButtonClicked(): Boolean = getSharedPref()?.getBoolean("Miui1ButtonClicked", false) ?: false

    fun setMiui2ButtonClicked(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("Miui2ButtonClicked", value)?.apply()
    }

    fun getMiui2ButtonClicked(): Boolean = getSharedPref()?.getBoolean("Miui2ButtonClicked", false) ?: false

    fun setAutostartButtonClicked(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("AutostartButtonClicked", value)?.apply()
    }

    fun getAutostartButtonClicked(): Boolean = getSharedPref()?.getBoolean("AutostartButtonClicked", false) ?: false

    fun setEmergencyCallPhone(phone: String) {
        getSharedPref()?.edit()?.putString("EmergencyCallPhone", phone)?.apply()
    }

    /**
     * An unset emergency number reads as "911".
     */
    fun getEmergencyCallPhone(): String = getSharedPref()?.getString("EmergencyCallPhone", "911") ?: "911"

    fun setEmergencyBeenTriggered(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("EmergencyBeenTriggered", value)?.apply()
    }

    /**
     * This defaults to true, so a fresh install reports that an emergency has been triggered until
     * false is stored.
     */
    fun hasEmergencyBeenTriggered(): Boolean = getSharedPref()?.getBoolean("EmergencyBeenTriggered", true) ?: true

    fun setMiuiFakeShutdownNotification(value: Int) {
        getSharedPref()?.edit()?.putInt("MiuiFakeShutdownNotification", value)?.apply()
    }

    /**
     * This getter also writes. Each read returns the current count and then stores one less,
     * stopping at zero.
     */
    fun getMiuiFakeShutdownNotification(): Int {
        val times = getSharedPref()?.getInt("MiuiFakeShutdownNotification", 0) ?: 0

        // Worked example: with a stored 2, the first call returns 2 and stores 1. The next returns
        // 1 and stores 0. After that, every call returns 0 and writes nothing. Negative values are
        // returned unchanged and never decremented.
        if (times > 0) {
            getSharedPref()?.edit()?.putInt("MiuiFakeShutdownNotification", times - 1)?.apply()
        }

        return times
    }

    fun setIsNativeAdsHome(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("ShowNativeAdsHome", value)?.apply()
    }

    fun getIsNativeAdsHome(): Boolean = getSharedPref()?.getBoolean("ShowNativeAdsHome", false) ?: false

    fun setShowNativeAdsSettings(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("ShowNativeAdsSettings", value)?.apply()
    }

    fun getShowNativeAdsSettings(): Boolean =
        getSharedPref()?.getBoolean("ShowNativeAdsSettings", false) ?: false

    fun setIsEmergencyContactAccessPermissionShowedOnce(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("ShowIsEmergencyContactAccessPermissionShowedOnce", value)?.apply()
    }

    fun getIsEmergencyContactAccessPermissionShowedOnce(): Boolean =
        getSharedPref()?.getBoolean("ShowIsEmergencyContactAccessPermissionShowedOnce", false) ?: false

    fun setRedirectToBillingRequired(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("redirectToBillingRequired", value)?.apply()
    }

    fun getredirectToBillingRequired(): Boolean = getSharedPref()?.getBoolean("redirectToBillingRequired", false) ?: false

    fun setRedirectToUpsellRequired(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("RedirectToUpsellRequired", value)?.apply()
    }

    fun getRedirectToUpsellRequired(): Boolean = getSharedPref()?.getBoolean("RedirectToUpsellRequired", false) ?: false

    fun setRedirectToFindPhoneDetailsRequired(value: Boolean) {
        // The key carries a "set" prefix. The getter below uses the same string, so the pair stays
        // consistent.
        getSharedPref()?.edit()?.putBoolean("setRedirectToFindPhoneDetailsRequired", value)?.apply()
    }

    fun getRedirectToFindPhoneDetailsRequired(): Boolean = getSharedPref()?.getBoolean("setRedirectToFindPhoneDetailsRequired", false) ?: false

    fun setRedirectToGetStartedRequired(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("setRedirectToGetStartedRequired", value)?.apply()
    }

    fun getRedirectToGetStartedRequired(): Boolean = getSharedPref()?.getBoolean("setRedirectToGetStartedRequired", false) ?: false

    fun setOneTimeOfferGetStartedCompleted(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("oneTimeOfferGetStartedCompleted", value)?.apply()
    }

    fun getOneTimeOfferGetStartedCompleted(): Boolean = getSharedPref()?.getBoolean("oneTimeOfferGetStartedCompleted", false) ?: false

    fun setQueryPackagesConsentGiven(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("query_packages_consent_given", value)?.apply()
    }

    /**
     * This uses "is" naming instead of "get". The property isQueryPackagesConsentGiven forwards to
     * it.
     */
    fun isQueryPackagesConsentGiven(): Boolean = getSharedPref()?.getBoolean("query_packages_consent_given", false) ?: false

    fun setOneTimeOfferGetStartedCompletedJustNow(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("oneTimeOfferGetStartedCompletedJustNow", value)?.apply()
    }

    fun getOneTimeOfferGetStartedCompletedJustNow(): Boolean = getSharedPref()?.getBoolean("oneTimeOfferGetStartedCompletedJustNow", false) ?: false

    fun setGoogleReviewDialogShown(value: Boolean) {
        getSharedPref()?.edit()?.putBoolean("googleReviewDialogShown", value)?.apply()
    }

    fun getGoogleReviewDialogShown(): Boolean = getSharedPref()?.getBoolean("googleReviewDialogShown", false) ?: false

    /*
     * Property syntax over the getX/setX functions above, as the callers use it
     * (`sharedPref.fakeShutdownEnabled = true`); keys, defaults and side effects stay those functions'.
     */
    var adRewardDays: Int @JvmName("adRewardDaysProperty") get() = getAdRewardDays(); @JvmName("adRewardDaysPropertySet") set(value) = setAdRewardDays(value)
    var adWatched: Boolean @JvmName("adWatchedProperty") get() = getAdWatched(); @JvmName("adWatchedPropertySet") set(value) = setAdWatched(value)
    /**
     * Assigning this property goes through setAppLock, so its change-only analytics guard still
     * applies.
     */
    var appLock: Boolean @JvmName("appLockProperty") get() = getAppLock(); @JvmName("appLockPropertySet") set(value) = setAppLock(value)
    var appLockFingerprint: Boolean @JvmName("appLockFingerprintProperty") get() = getAppLockFingerprint(); @JvmName("appLockFingerprintPropertySet") set(value) = setAppLockFingerprint(value)
    var appRated: Boolean @JvmName("appRatedProperty") get() = getAppRated(); @JvmName("appRatedPropertySet") set(value) = setAppRated(value)
    var attemptsIntruderSelfieAppLock: Int @JvmName("attemptsIntruderSelfieAppLockProperty") get() = getAttemptsIntruderSelfieAppLock(); @JvmName("attemptsIntruderSelfieAppLockPropertySet") set(value) = setAttemptsIntruderSelfieAppLock(value)
    var attemptsSettings: Int @JvmName("attemptsSettingsProperty") get() = getAttemptsSettings(); @JvmName("attemptsSettingsPropertySet") set(value) = setAttemptsSettings(value)
    var calculatorEnabled: Boolean @JvmName("calculatorEnabledProperty") get() = getCalculatorEnabled(); @JvmName("calculatorEnabledPropertySet") set(value) = setCalculatorEnabled(value)
    var codeUsed: Boolean @JvmName("codeUsedProperty") get() = getCodeUsed(); @JvmName("codeUsedPropertySet") set(value) = setCodeUsed(value)
    var collisionDetector: Boolean @JvmName("collisionDetectorProperty") get() = getCollisionDetector(); @JvmName("collisionDetectorPropertySet") set(value) = setCollisionDetector(value)
    var crashingEnabled: Boolean @JvmName("crashingEnabledProperty") get() = getCrashingEnabled(); @JvmName("crashingEnabledPropertySet") set(value) = setCrashingEnabled(value)
    var emailUser: String @JvmName("emailUserProperty") get() = getEmailUser(); @JvmName("emailUserPropertySet") set(value) = setEmailUser(value)
    var emergencyCallPhone: String @JvmName("emergencyCallPhoneProperty") get() = getEmergencyCallPhone(); @JvmName("emergencyCallPhonePropertySet") set(value) = setEmergencyCallPhone(value)
    /**
     * This is read-only. Each access parses the stored JSON into a fresh list, so changes to the
     * returned list are not persisted unless passed back to addEmergencyContacts.
     */
    val emergencyContacts: MutableList<EmergencyContactItem> @JvmName("emergencyContactsProperty") get() = getEmergencyContacts()
    var emergencyOnFakeAirplane: Boolean @JvmName("emergencyOnFakeAirplaneProperty") get() = getEmergencyOnFakeAirplane(); @JvmName("emergencyOnFakeAirplanePropertySet") set(value) = setEmergencyOnFakeAirplane(value)
    var emergencyPin: String @JvmName("emergencyPinProperty") get() = getEmergencyPin(); @JvmName("emergencyPinPropertySet") set(value) = setEmergencyPin(value)
    /**
     * Setting this to true on an off-to-on change also calls triggerEvent through
     * setFakeAirplaneMode.
     */
    var fakeAirplaneMode: Boolean @JvmName("fakeAirplaneModeProperty") get() = getFakeAirplaneMode(); @JvmName("fakeAirplaneModePropertySet") set(value) = setFakeAirplaneMode(value)
    var fakeAirplaneTimeBuffer: Boolean @JvmName("fakeAirplaneTimeBufferProperty") get() = getFakeAirplaneTimeBuffer(); @JvmName("fakeAirplaneTimeBufferPropertySet") set(value) = setFakeAirplaneTimeBuffer(value)
    var fakeShutdownEnabled: Boolean @JvmName("fakeShutdownEnabledProperty") get() = getFakeShutdownEnabled(); @JvmName("fakeShutdownEnabledPropertySet") set(value) = setFakeShutdownEnabled(value)
    var fakeShutdownState: Boolean @JvmName("fakeShutdownStateProperty") get() = getFakeShutdownState(); @JvmName("fakeShutdownStatePropertySet") set(value) = setFakeShutdownState(value)
    var fakeShutdownWorked: Boolean @JvmName("fakeShutdownWorkedProperty") get() = getFakeShutdownWorked(); @JvmName("fakeShutdownWorkedPropertySet") set(value) = setFakeShutdownWorked(value)
    var fingerprintOnCalculator: Boolean @JvmName("fingerprintOnCalculatorProperty") get() = getFingerprintOnCalculator(); @JvmName("fingerprintOnCalculatorPropertySet") set(value) = setFingerprintOnCalculator(value)
    var googleReviewDialogShown: Boolean @JvmName("googleReviewDialogShownProperty") get() = getGoogleReviewDialogShown(); @JvmName("googleReviewDialogShownPropertySet") set(value) = setGoogleReviewDialogShown(value)
    var hasUserBeenWarned: Boolean @JvmName("hasUserBeenWarnedProperty") get() = getHasUserBeenWarned(); @JvmName("hasUserBeenWarnedPropertySet") set(value) = setHasUserBeenWarned(value)
    var intruderSelfie: Boolean @JvmName("intruderSelfieProperty") get() = getIntruderSelfie(); @JvmName("intruderSelfiePropertySet") set(value) = setIntruderSelfie(value)
    var inviteCode: String @JvmName("inviteCodeProperty") get() = getInviteCode(); @JvmName("inviteCodePropertySet") set(value) = setInviteCode(value)
    var is5Minutes: Boolean @JvmName("is5MinutesProperty") get() = getIs5Minutes(); @JvmName("is5MinutesPropertySet") set(value) = setIs5Minutes(value)
    /**
     * This is read-only here. Writes must go through setIsEmergencyModeOn.
     */
    val isEmergencyModeOn: Boolean @JvmName("isEmergencyModeOnProperty") get() = isEmergencyModeOn()
    var isFakeShutdownUnlocked: Boolean @JvmName("isFakeShutdownUnlockedProperty") get() = getIsFakeShutdownUnlocked(); @JvmName("isFakeShutdownUnlockedPropertySet") set(value) = setIsFakeShutdownUnlocked(value)
    var isLoggingEvents: Boolean @JvmName("isLoggingEventsProperty") get() = getIsLoggingEvents(); @JvmName("isLoggingEventsPropertySet") set(value) = setIsLoggingEvents(value)
    var isNativeAdsHome: Boolean @JvmName("isNativeAdsHomeProperty") get() = getIsNativeAdsHome(); @JvmName("isNativeAdsHomePropertySet") set(value) = setIsNativeAdsHome(value)
    var isPromoCodeActive: Boolean @JvmName("isPromoCodeActiveProperty") get() = getIsPromoCodeActive(); @JvmName("isPromoCodeActivePropertySet") set(value) = setIsPromoCodeActive(value)
    /**
     * The getter forwards to isQueryPackagesConsentGiven(), not to a get-prefixed function.
     */
    var isQueryPackagesConsentGiven: Boolean @JvmName("isQueryPackagesConsentGivenProperty") get() = isQueryPackagesConsentGiven(); @JvmName("isQueryPackagesConsentGivenPropertySet") set(value) = setQueryPackagesConsentGiven(value)
    var isRearPic: Boolean @JvmName("isRearPicProperty") get() = getIsRearPic(); @JvmName("isRearPicPropertySet") set(value) = setIsRearPic(value)
    var isUnlocked: Boolean @JvmName("isUnlockedProperty") get() = getIsUnlocked(); @JvmName("isUnlockedPropertySet") set(value) = setIsUnlocked(value)
    var isVideoRecording: Boolean @JvmName("isVideoRecordingProperty") get() = getIsVideoRecording(); @JvmName("isVideoRecordingPropertySet") set(value) = setIsVideoRecording(value)
    var lockInProgress: String @JvmName("lockInProgressProperty") get() = getLockInProgress(); @JvmName("lockInProgressPropertySet") set(value) = setLockInProgress(value)
    /**
     * Reads return the stored set, which should be treated as read-only. Assign a new set to
     * change it.
     */
    var lockedApps: Set<String> @JvmName("lockedAppsProperty") get() = getLockedApps(); @JvmName("lockedAppsPropertySet") set(value) = setLockedApps(value)
    var lowBatterySms: Boolean @JvmName("lowBatterySmsProperty") get() = getLowBatterySms(); @JvmName("lowBatterySmsPropertySet") set(value) = setLowBatterySms(value)
    var notificationButton1: String @JvmName("notificationButton1Property") get() = getNotificationButton1(); @JvmName("notificationButton1PropertySet") set(value) = setNotificationButton1(value)
    var notificationButton2: String @JvmName("notificationButton2Property") get() = getNotificationButton2(); @JvmName("notificationButton2PropertySet") set(value) = setNotificationButton2(value)
    /**
     * A null assignment is stored as an empty string, so a later read returns "" rather than null.
     */
    var notificationTitle: String? @JvmName("notificationTitleProperty") get() = getNotificationTitle(); @JvmName("notificationTitlePropertySet") set(value) = setNotificationTitle(value ?: "")
    var panicButton: Boolean @JvmName("panicButtonProperty") get() = getPanicButton(); @JvmName("panicButtonPropertySet") set(value) = setPanicButton(value)
    var panicButtonTile: Boolean @JvmName("panicButtonTileProperty") get() = getPanicButtonTile(); @JvmName("panicButtonTilePropertySet") set(value) = setPanicButtonTile(value)
    var panicPowerButton: Boolean @JvmName("panicPowerButtonProperty") get() = getPanicPowerButton(); @JvmName("panicPowerButtonPropertySet") set(value) = setPanicPowerButton(value)
    var paymentType: String @JvmName("paymentTypeProperty") get() = getPaymentType(); @JvmName("paymentTypePropertySet") set(value) = setPaymentType(value)
    var pin: String @JvmName("pinProperty") get() = getPin(); @JvmName("pinPropertySet") set(value) = setPin(value)
    var redirectToFindPhoneDetailsRequired: Boolean @JvmName("redirectToFindPhoneDetailsRequiredProperty") get() = getRedirectToFindPhoneDetailsRequired(); @JvmName("redirectToFindPhoneDetailsRequiredPropertySet") set(value) = setRedirectToFindPhoneDetailsRequired(value)
    var redirectToGetStartedRequired: Boolean @JvmName("redirectToGetStartedRequiredProperty") get() = getRedirectToGetStartedRequired(); @JvmName("redirectToGetStartedRequiredPropertySet") set(value) = setRedirectToGetStartedRequired(value)
    /**
     * This is read-only and rebuilt on each access. The same valueOf failure applies if a stored
     * name is unknown.
     */
    val retentionNotifications: MutableList<RetentionNotifications> @JvmName("retentionNotificationsProperty") get() = getRetentionNotifications()
    var showNativeAdsSettings: Boolean @JvmName("showNativeAdsSettingsProperty") get() = getShowNativeAdsSettings(); @JvmName("showNativeAdsSettingsPropertySet") set(value) = setShowNativeAdsSettings(value)
    /**
     * Assigning "active" calls triggerEvent every time, even when the value is unchanged.
     */
    var subscription: String @JvmName("subscriptionProperty") get() = getSubscription(); @JvmName("subscriptionPropertySet") set(value) = setSubscription(value)
    /**
     * Each assignment also schedules both subscription alarms and the daily reminder through
     * setSubscriptionPeriod.
     */
    var subscriptionPeriod: Long @JvmName("subscriptionPeriodProperty") get() = getSubscriptionPeriod(); @JvmName("subscriptionPeriodPropertySet") set(value) = setSubscriptionPeriod(value)
    var subscriptionPlan: String @JvmName("subscriptionPlanProperty") get() = getSubscriptionPlan(); @JvmName("subscriptionPlanPropertySet") set(value) = setSubscriptionPlan(value)
    var testMode: Boolean @JvmName("testModeProperty") get() = getTestMode(); @JvmName("testModePropertySet") set(value) = setTestMode(value)
    /**
     * The same read-only rule for returned string sets applies here.
     */
    var unlockedApps: Set<String> @JvmName("unlockedAppsProperty") get() = getUnlockedApps(); @JvmName("unlockedAppsPropertySet") set(value) = setUnlockedApps(value)
    var unlockedFirstTime: Boolean @JvmName("unlockedFirstTimeProperty") get() = getUnlockedFirstTime(); @JvmName("unlockedFirstTimePropertySet") set(value) = setUnlockedFirstTime(value)
    var websiteAccess: Boolean @JvmName("websiteAccessProperty") get() = getWebsiteAccess(); @JvmName("websiteAccessPropertySet") set(value) = setWebsiteAccess(value)
}
