/*
 * Stores and reads single key/value preference entries through the app's ContentResolver instead
 * of holding them in memory. Five private readers query the URI from
 * QurekaContract.PreferenceTable.getPrefValue() with a "key=?" selection. Each turns the first
 * matching row's "value" column into a String, boolean, long or int. Four private writers insert a
 * key/value ContentValues into the setPrefValue() URI. The public getter/setter pairs bind one
 * fixed key string to a reader and writer of matching type, so a pair sees its own writes only if
 * both sides use the same key and type.
 */
package com.garnetia.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.garnetia.HammerApp;

/*
    This class saves and reads preference values through the preference content provider
 */
public class DBUtil {


    /**
     * Returns the "value" column of the first row whose key equals key, read as a String. If the
     * cursor is null, has no rows, or any step throws (including getting the application context),
     * the exception is dropped and "" comes back. Callers therefore cannot tell a missing entry
     * from a stored empty string. The query is a synchronous ContentResolver call on the caller's
     * thread.
     */
    private static String getDataFromDb(String key) {
        Cursor cursor = null;
        try {
            Uri contentUri = QurekaContract.PreferenceTable.getPrefValue();
            // The key is passed as a selection argument rather than spliced into the selection
            // text, so keys are matched literally whatever characters they contain.
            cursor = HammerApp.Companion.applicationContext().getContentResolver().query(contentUri, null, "key=?", new String[]{key}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // getColumnIndex gives -1 when the provider's result has no "value" column.
                    // Since all rows share one column set, the loop then ends without a match and
                    // the method falls through to the "" default.
                    if (cursor.getColumnIndex("value") != -1) {
                        return cursor.getString(cursor.getColumnIndexOrThrow("value"));
                    }
                }

            }
        } catch (Exception e) {

        } finally {
            // The finally block also runs after the early return inside the loop, so the cursor is
            // released whether or not a value was found.
            if (cursor != null) {
                cursor.close();
            }
        }
        // Fallback for no cursor, no matching row, no "value" column, or a swallowed exception.
        return "";
    }

    /**
     * Reads the first matching "value" as an int and turns it into a flag. A stored 1 gives true;
     * 0 or any negative number gives false. A missing row, null cursor or thrown exception also
     * gives false, so an unwritten flag and one set to false look the same to callers.
     */
    private static boolean getDataFromDbs(String key) {
        Cursor cursor = null;
        try {
            Uri contentUri = QurekaContract.PreferenceTable.getPrefValue();
            cursor = HammerApp.Companion.applicationContext().getContentResolver().query(contentUri, null, "key=?", new String[]{key}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (cursor.getColumnIndex("value") != -1) {
                        int value = cursor.getInt(cursor.getColumnIndexOrThrow("value"));
                        // Only strictly positive numbers count as true, e.g. 2 → true, 0 → false,
                        // -1 → false.
                        if (value > 0) return true;
                        else return false;
                    }
                }

            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Same lookup as the one-argument reader, but a missing row, null cursor or exception returns
     * _defaultValue instead of false. A row that exists still wins. With default true, a stored 0
     * yields false and no row yields true. The Boolean default is unboxed on return, so a null
     * default would throw NullPointerException from the catch block or the final return.
     */
    private static boolean getDataFromDbs(String key, Boolean _defaultValue) {
        Cursor cursor = null;
        try {
            Uri contentUri = QurekaContract.PreferenceTable.getPrefValue();
            cursor = HammerApp.Companion.applicationContext().getContentResolver().query(contentUri, null, "key=?", new String[]{key}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (cursor.getColumnIndex("value") != -1) {
                        int value = cursor.getInt(cursor.getColumnIndexOrThrow("value"));
                        if (value > 0) return true;
                        else return false;
                    }
                }

            }
        } catch (Exception e) {
            // Covers failures such as a missing context or a provider error, giving the caller's
            // chosen default rather than false.
            return _defaultValue;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return _defaultValue;
    }

    /**
     * Long reader with 0L as the result for no row, null cursor or exception, so an unset entry
     * and a stored 0 both read as 0.
     */
    private static Long getDataFromDbLong(String key) {
        Cursor cursor = null;
        try {
            Uri contentUri = QurekaContract.PreferenceTable.getPrefValue();
            cursor = HammerApp.Companion.applicationContext().getContentResolver().query(contentUri, null, "key=?", new String[]{key}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (cursor.getColumnIndex("value") != -1) {
                        return cursor.getLong(cursor.getColumnIndexOrThrow("value"));
                    }
                }

            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0L;
    }

    /**
     * Inserts one key/value row at the provider's set URI. Whether an earlier row for the same key
     * is replaced is up to the provider, not this method. Errors are printed and swallowed, so a
     * caller gets no sign that a write failed.
     */
    private static void setDataForDbLong(String key, Long _value) {
        try {
            Uri contentUri = QurekaContract.PreferenceTable.setPrefValue();

            ContentValues values = new ContentValues();

            values.put("key", key);
            values.put("value", _value);
            HammerApp.Companion.applicationContext().getContentResolver().insert(contentUri, values);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * String writer with the same insert-and-swallow behaviour; its entries are read back through
     * getDataFromDb.
     */
    private static void setDataForDb(String key, String _value) {
        try {
            Uri contentUri = QurekaContract.PreferenceTable.setPrefValue();

            ContentValues values = new ContentValues();

            values.put("key", key);
            values.put("value", _value);
            HammerApp.Companion.applicationContext().getContentResolver().insert(contentUri, values);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the flag through ContentValues.put(String, Boolean). It is read back by
     * getDataFromDbs, which reads the column as an int and tests value > 0.
     */
    private static void setDataForDbs(String key, boolean _value) {
        try {
            Uri contentUri = QurekaContract.PreferenceTable.setPrefValue();

            ContentValues values = new ContentValues();

            values.put("key", key);
            values.put("value", _value);
            HammerApp.Companion.applicationContext().getContentResolver().insert(contentUri, values);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Int reader with 0 as the result for no row, null cursor or exception. It never returns null,
     * so the public getters can unbox its result safely.
     */
    private static Integer getDataFromDbInt(String key) {
        Cursor cursor = null;
        try {
            Uri contentUri = QurekaContract.PreferenceTable.getPrefValue();
            cursor = HammerApp.Companion.applicationContext().getContentResolver().query(contentUri, null, "key=?", new String[]{key}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (cursor.getColumnIndex("value") != -1) {
                        return cursor.getInt(cursor.getColumnIndexOrThrow("value"));
                    }
                }

            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return 0;
    }

    /**
     * Int writer; primitive int arguments from callers are autoboxed into the Integer parameter.
     */
    private static void setDataForDbsInt(String key, Integer _value) {
        try {
            Uri contentUri = QurekaContract.PreferenceTable.setPrefValue();

            ContentValues values = new ContentValues();

            values.put("key", key);
            values.put("value", _value);
            HammerApp.Companion.applicationContext().getContentResolver().insert(contentUri, values);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The string values are what the provider stores as keys. Changing a string orphans entries
     * already saved under the old key, while renaming only the Java constant leaves stored data
     * reachable.
     */
    private static final String DateToShowAppReview = "DateToShowAppReview";
    private static final String AppReviewInAppDuration = "AppReviewInAppDuration";
    private static final String IsIntroShown = "IsIntroShown";
    private static final String HaveUserEverCreatedAccountOrWasLoggedIn = "HaveUserEverCreatedAccountOrWasLoggedIn";
    private static final String IsOnboardingShown = "IsOnboardingShown";
    private static final String WhatsAppSupportNumber = "WhatsAppSupportNumber";
    private static final String ServerSyncEmergencyContacts = "ServerSyncEmergencyContacts";
    private static final String BillingPlanPriorityList = "BillingPlanPriorityList";
    private static final String BillingPlanPriorityList2 = "BillingPlanPriorityList2";
    private static final String NewSubscriptionOffersListPaidCountryList = "NewSubscriptionOffersListPaidCountryList";
    private static final String FirstTimeBillingScreenNudge = "FirstTimeBillingScreenNudge";
    private static final String IsEverRewardAdsRewardTaken = "IsEverRewardAdsRewardTaken";
    private static final String ShowApplock = "ShowApplock";

    /**
     * Returns the stored text unparsed; its format belongs to callers, who must handle "" when
     * nothing was saved.
     */
    public static String getDateToShowAppReview() {
        return getDataFromDb(DateToShowAppReview);
    }

    public static void setDateToShowAppReview(String _DateToShowAppReview) {
        setDataForDb(DateToShowAppReview, _DateToShowAppReview);
    }

    public static String getAppReviewInAppDuration() {
        return getDataFromDb(AppReviewInAppDuration);
    }

    public static void setAppReviewInAppDuration(String _AppReviewInAppDuration) {
        setDataForDb(AppReviewInAppDuration, _AppReviewInAppDuration);
    }

    /**
     * The reader returns a primitive boolean, so this Boolean is never null, and false also stands
     * for "never written".
     */
    public static Boolean getIsIntroShown() {
        return getDataFromDbs(IsIntroShown);
    }

    /**
     * _IsIntroShown is unboxed when passed to setDataForDbs's boolean parameter. A null argument
     * therefore throws NullPointerException here, outside the writer's try/catch; the same holds
     * for every Boolean setter that calls setDataForDbs.
     */
    public static void setIsIntroShown(Boolean _IsIntroShown) {
        setDataForDbs(IsIntroShown, _IsIntroShown);
    }

    public static Boolean getHaveUserEverCreatedAccountOrWasLoggedIn() {
        return getDataFromDbs(HaveUserEverCreatedAccountOrWasLoggedIn);
    }

    public static void setHaveUserEverCreatedAccountOrWasLoggedIn(Boolean _HaveUserEverCreatedAccountOrWasLoggedIn) {
        setDataForDbs(HaveUserEverCreatedAccountOrWasLoggedIn, _HaveUserEverCreatedAccountOrWasLoggedIn);
    }

    public static Boolean getIsOnboardingShown() {
        return getDataFromDbs(IsIntroShown);
    }

    public static void setIsOnboardingShown(Boolean _IsOnboardingShown) {
        setDataForDbs(IsIntroShown, _IsOnboardingShown);
    }


    /**
     * Returns "" until a number has been stored, so callers should check for empty before using
     * it.
     */
    public static String getWhatsAppSupportNumber() {
        return getDataFromDb(WhatsAppSupportNumber);
    }

    public static void setWhatsAppSupportNumber(String _whatsAppSupportNumber) {
        setDataForDb(WhatsAppSupportNumber, _whatsAppSupportNumber);
    }

    public static Boolean getServerSyncEmergencyContacts() {
        return getDataFromDbs(ServerSyncEmergencyContacts);
    }

    public static void setServerSyncEmergencyContacts(Boolean _ServerSyncEmergencyContacts) {
        setDataForDbs(ServerSyncEmergencyContacts, _ServerSyncEmergencyContacts);
    }

    /**
     * Kept as one opaque string; any list structure inside it is parsed elsewhere.
     */
    public static String getBillingPlanPriorityList() {
        return getDataFromDb(BillingPlanPriorityList);
    }

    public static void setBillingPlanPriorityList(String _billingPlanPriorityList) {
        setDataForDb(BillingPlanPriorityList, _billingPlanPriorityList);
    }

    /**
     * Uses its own key, so it is stored and read independently of BillingPlanPriorityList.
     */
    public static String getBillingPlanPriorityList2() {
        return getDataFromDb(BillingPlanPriorityList2);
    }

    public static void setBillingPlanPriorityList2(String _billingPlanPriorityList2) {
        setDataForDb(BillingPlanPriorityList2, _billingPlanPriorityList2);
    }

    public static Boolean getFirstTimeBillingScreenNudge() {
        return getDataFromDbs(FirstTimeBillingScreenNudge);
    }

    public static void setFirstTimeBillingScreenNudge(Boolean _FirstTimeBillingScreenNudge) {
        setDataForDbs(FirstTimeBillingScreenNudge, _FirstTimeBillingScreenNudge);
    }

    /**
     * Unset reads as false, which here means the same as "never taken".
     */
    public static Boolean getIsEverRewardAdsRewardTaken() {
        return getDataFromDbs(IsEverRewardAdsRewardTaken);
    }

    public static void setIsEverRewardAdsRewardTaken(Boolean _IsEverRewardAdsRewardTaken) {
        setDataForDbs(IsEverRewardAdsRewardTaken, _IsEverRewardAdsRewardTaken);
    }

    private static final String IsEverTrackMyPhoneDetailsseen = "IsEverTrackMyPhoneDetailsseen";
    private static final String IsEverTrackMyPhoneDetailsseenCounter = "IsEverTrackMyPhoneDetailsseenCounter";
    private static final String SaleEndsBannerTime = "SaleEndsBannerTime";

    public static Boolean getIsEverTrackMyPhoneDetailsseen() {
        return getDataFromDbs(IsEverTrackMyPhoneDetailsseen);
    }

    public static void setIsEverTrackMyPhoneDetailsseen(Boolean _IsEverTrackMyPhoneDetailsseen) {
        setDataForDbs(IsEverTrackMyPhoneDetailsseen, _IsEverTrackMyPhoneDetailsseen);
    }

    /**
     * The reader's Integer is unboxed into an int and boxed again, so the result is never null; 0
     * means either unset or a stored 0.
     */
    public static Integer getIsEverTrackMyPhoneDetailsseenCounter() {
        int counter = getDataFromDbInt(IsEverTrackMyPhoneDetailsseenCounter);

        return counter;
    }

    /**
     * The Integer is passed without unboxing to the writer's Integer parameter.
     */
    public static void setIsEverTrackMyPhoneDetailsseenCounter(Integer _IsEverTrackMyPhoneDetailsseenCounter) {
        setDataForDbsInt(IsEverTrackMyPhoneDetailsseenCounter, _IsEverTrackMyPhoneDetailsseenCounter);
    }

    /**
     * Returns 0 when unset, so callers comparing it to the current time see an unset value as far
     * in the past.
     */
    public static Long getSaleEndsBannerTime() {
        return getDataFromDbLong(SaleEndsBannerTime);
    }

    public static void setSaleEndsBannerTime(Long _SaleEndsBannerTime) {
        setDataForDbLong(SaleEndsBannerTime, _SaleEndsBannerTime);
    }

    private static final String IsPermissionProminentDisclosureSeen = "IsPermissionProminentDisclosureSeen";

    public static Boolean getIsPermissionProminentDisclosureSeen() {
        return getDataFromDbs(IsPermissionProminentDisclosureSeen);
    }

    public static void setIsPermissionProminentDisclosureSeen(Boolean _IsPermissionProminentDisclosureSeen) {
        setDataForDbs(IsPermissionProminentDisclosureSeen, _IsPermissionProminentDisclosureSeen);
    }

    private static final String showGetStartedFlag = "showGetStartedFlag";
    private static final String AnimateAndHideGetStarted = "AnimateAndHideGetStarted";
    private static final String FakeShutdownBottomSheetSeen = "FakeShutdownBottomSheetSeen";
    private static final String ActiveProtectionSeen = "ActiveProtectionSeen";


    /**
     * Stored as an int rather than a boolean, so any number the caller writes comes back as
     * written, with 0 when unset.
     */
    public static Integer getshowGetStartedFlag() {
        return getDataFromDbInt(showGetStartedFlag);
    }

    public static void setshowGetStartedFlag(Integer _showGetStartedFlag) {
        setDataForDbsInt(showGetStartedFlag, _showGetStartedFlag);
    }

    /**
     * False until written, since the one-argument reader is used.
     */
    public static Boolean getAnimateAndHideGetStarted() {
        return getDataFromDbs(AnimateAndHideGetStarted);
    }

    public static void setAnimateAndHideGetStarted(Boolean _AnimateAndHideGetStarted) {
        setDataForDbs(AnimateAndHideGetStarted, _AnimateAndHideGetStarted);
    }

    private static final String ActiveProtectionVideoLink = "ActiveProtectionVideoLink";

    /**
     * Link text is stored as given; "" when absent.
     */
    public static String getActiveProtectionVideoLink() {
        return getDataFromDb(ActiveProtectionVideoLink);
    }

    public static void setActiveProtectionVideoLink(String _ActiveProtectionVideoLink) {
        setDataForDb(ActiveProtectionVideoLink, _ActiveProtectionVideoLink);
    }

    public static Boolean getFakeShutdownBottomSheetSeen() {
        return getDataFromDbs(FakeShutdownBottomSheetSeen);
    }

    public static void setFakeShutdownBottomSheetSeen(Boolean _FakeShutdownBottomSheetSeen) {
        setDataForDbs(FakeShutdownBottomSheetSeen, _FakeShutdownBottomSheetSeen);
    }

    public static Boolean getActiveProtectionSeen() {
        return getDataFromDbs(ActiveProtectionSeen);
    }

    public static void setActiveProtectionSeen(Boolean _ActiveProtectionSeen) {
        setDataForDbs(ActiveProtectionSeen, _ActiveProtectionSeen);
    }

    private static final String BannerAdUnitHome = "BannerAdUnitHome";

    /**
     * Returns the stored ad unit string, or "" when none has been saved.
     */
    public static String getBannerAdUnitHome() {
        return getDataFromDb(BannerAdUnitHome);
    }

    public static void setBannerAdUnitHome(String _BannerAdUnitHome) {
        setDataForDb(BannerAdUnitHome, _BannerAdUnitHome);
    }

    private static final String upsell_nudge_view_all_plans_show = "upsell_nudge_view_all_plans_show";
    private static final String isPaidCountryUsers = "isPaidCountryUsers";

    /**
     * The stored key is "upsell_nudge_view_all_plans_show", which differs from the method name;
     * other readers of this entry must use that string.
     */
    public static Boolean getUpsellNudgeViewAllShow() {
        return getDataFromDbs(upsell_nudge_view_all_plans_show);
    }

    public static void setUpsellNudgeViewAllShow(Boolean _upsell_nudge_view_all_plans_show) {
        setDataForDbs(upsell_nudge_view_all_plans_show, _upsell_nudge_view_all_plans_show);
    }

    /**
     * Unset, zero or failed reads all give false.
     */
    public static Boolean getisPaidCountryUsers() {
        return getDataFromDbs(isPaidCountryUsers);
    }

    public static void setisPaidCountryUsers(Boolean _isPaidCountryUsers) {
        setDataForDbs(isPaidCountryUsers, _isPaidCountryUsers);
    }

    private static final String BannerAdUnitSettings = "BannerAdUnitSettings";

    public static String getBannerAdUnitSettings() {
        return getDataFromDb(BannerAdUnitSettings);
    }

    public static void setBannerAdUnitSettings(String _BannerAdUnitSettings) {
        setDataForDb(BannerAdUnitSettings, _BannerAdUnitSettings);
    }

    private static final String PaidVersionCountryList = "PaidVersionCountryList";

    /**
     * Country list is kept as a single string and parsed by callers.
     */
    public static String getPaidVersionCountryList() {
        return getDataFromDb(PaidVersionCountryList);
    }

    public static void setPaidVersionCountryList(String _PaidVersionCountryList) {
        setDataForDb(PaidVersionCountryList, _PaidVersionCountryList);
    }


    public static String getNewSubscriptionOffersListPaidCountryList() {
        return getDataFromDb(NewSubscriptionOffersListPaidCountryList);
    }

    public static void setNewSubscriptionOffersListPaidCountryList(String _NewSubscriptionOffersListPaidCountryList) {
        setDataForDb(NewSubscriptionOffersListPaidCountryList, _NewSubscriptionOffersListPaidCountryList);
    }


    private static final String WifiLastScan = "WifiLastScan";

    /**
     * Whatever the caller stored is returned as text; "" before the first write.
     */
    public static String getWifiLastScan() {
        return getDataFromDb(WifiLastScan);
    }

    public static void setWifiLastScan(String _WifiLastScan) {
        setDataForDb(WifiLastScan, _WifiLastScan);
    }

    private static final String ExtendTimeHomeScreenCounter = "ExtendTimeHomeScreenCounter";

    /**
     * 0 when unset, so a counter that was never written starts from 0 on its first increment.
     */
    public static Integer getExtendTimeHomeScreenCounter() {
        int counter = getDataFromDbInt(ExtendTimeHomeScreenCounter);

        return counter;
    }

    public static void setExtendTimeHomeScreenCounter(Integer _ExtendTimeHomeScreenCounter) {
        setDataForDbsInt(ExtendTimeHomeScreenCounter, _ExtendTimeHomeScreenCounter);
    }

    private static final String IsAutoEnableActive = "IsAutoEnableActive";

    /**
     * False until written.
     */
    public static Boolean getIsAutoEnableActive() {
        return getDataFromDbs(IsAutoEnableActive);
    }

    public static void setIsAutoEnableActive(Boolean _IsAutoEnableActive) {
        setDataForDbs(IsAutoEnableActive, _IsAutoEnableActive);
    }

    private static final String AutoActivatedForFirstTimePremiumUsers = "AutoActivatedForFirstTimePremiumUsers";

    public static Boolean getAutoActivatedForFirstTimePremiumUsers() {
        return getDataFromDbs(AutoActivatedForFirstTimePremiumUsers);
    }

    public static void setAutoActivatedForFirstTimePremiumUsers(Boolean _AutoActivatedForFirstTimePremiumUsers) {
        setDataForDbs(AutoActivatedForFirstTimePremiumUsers, _AutoActivatedForFirstTimePremiumUsers);
    }

    private static final String AdmobUnits = "admob_units";


    /**
     * The stored key is "admob_units", not the constant's name.
     */
    public static String getAdmobUnits() {
        return getDataFromDb(AdmobUnits);
    }

    public static void setAdmobUnits(String _AdmobUnits) {
        setDataForDb(AdmobUnits, _AdmobUnits);
    }

    /**
     * Constant name and stored key differ in case ("IsBasicUser"); the stored string is the one
     * that matters.
     */
    private static final String isBasicUser = "IsBasicUser";

    /**
     * Returns a primitive int; unboxing is safe because the int reader never returns null.
     */
    public static int getIsBasicUser() {
        return getDataFromDbInt(isBasicUser);
    }

    public static void setIsBasicUser(int basicUser) {
        setDataForDbsInt(isBasicUser, basicUser);
    }

    /**
     * The key is an inline literal with no constant, so the setter below must repeat the exact
     * same string. The explicit false default gives the same results as the one-argument reader.
     */
    public static Boolean getGetStartedContinuousFlow() {
        return getDataFromDbs("GetStartedContinuousFlow", false);
    }

    public static void setGetStartedContinuousFlow(Boolean continuousFlow) {
        setDataForDbs("GetStartedContinuousFlow", continuousFlow);
    }

    public static Boolean getIsActivateHammerDialogShown() {
        return getDataFromDbs("IsActivateHammerDialogShown");
    }

    public static void setIsActivateHammerDialogShown(Boolean isDialogShown) {
        setDataForDbs("IsActivateHammerDialogShown", isDialogShown);
    }

    /**
     * Defaults to true, so the prompt counts as enabled until a value is written. Writing false is
     * the only way to turn it off, because a stored 0 overrides the default.
     */
    public static Boolean getShowTryFakeShutdown() {
        return getDataFromDbs("ShowTryFakeShutdown", true);
    }

    public static void setShowTryFakeShutdown(Boolean showTryFakeShutdown) {
        setDataForDbs("ShowTryFakeShutdown", showTryFakeShutdown);
    }

    /**
     * Also defaults to true when no row exists or the query fails; a stored false wins over that
     * default.
     */
    public static Boolean getShowExitFakeShutdownBanner() {
        return getDataFromDbs("ShowExitFakeShutdownBanner", true);
    }

    public static void setShowExitFakeShutdownBanner(Boolean showExitFakeShutdownBanner) {
        setDataForDbs("ShowExitFakeShutdownBanner", showExitFakeShutdownBanner);
    }


    /**
     * Stored and returned as an opaque string; any structure inside it is handled by callers.
     */
    public static void setOneTimeOfferDetails(String _planDetails) {
        setDataForDb("OneTimeOfferDetails", _planDetails);
    }

    public static String getOneTimeOfferDetails() {
        return getDataFromDb("OneTimeOfferDetails");
    }

    private static final String Name = "Name";

    /**
     * Stored as plain text under the key "Name".
     */
    public static void setName(String _Name) {
        setDataForDb(Name, _Name);
    }

    public static String getName() {
        return getDataFromDb(Name);
    }

    /**
     * The stored key keeps its mixed casing "SHowSignInprompt", and the getter and setter below
     * both depend on it.
     */
    private static final String SHowSignInprompt = "SHowSignInprompt";

    /**
     * Int-valued: 0 when unset, otherwise whatever number was last written.
     */
    public static int getShowSignInprompt() {
        return getDataFromDbInt(SHowSignInprompt);
    }

    public static void setShowSignInprompt(int _ShowSignInprompt) {
        setDataForDbsInt(SHowSignInprompt, _ShowSignInprompt);
    }

    private static final String Number = "Number";

    /**
     * Kept as a string, so leading zeros or a "+" prefix survive unchanged.
     */
    public static String getNumber() {
        return getDataFromDb(Number);
    }

    public static void setNumber(String _Number) {
        setDataForDb(Number, _Number);
    }

    /**
     * The stored key is "interstitial_enable_on_paywall_close", which differs from the constant
     * name; other code reading this entry must use that string.
     */
    private static final String showInterstitialPaywallAd = "interstitial_enable_on_paywall_close";

    /**
     * Takes a primitive boolean, so unlike the Boolean setters there is no unboxing step that can
     * throw before the write.
     */
    public static void setshowInterstitialPaywallAd(boolean _showInterstitialPaywallAd) {
        setDataForDbs(DBUtil.showInterstitialPaywallAd, _showInterstitialPaywallAd);
    }

    public static boolean getshowInterstitialPaywallAd() {
        return getDataFromDbs(showInterstitialPaywallAd);
    }

    private static final String countryLessUserNumber = "countryLessUserNumber";

    /**
     * Returns "" when no number has been saved.
     */
    public static String getcountryLessUserNumber() {
        return getDataFromDb(countryLessUserNumber);
    }

    public static void setcountryLessUserNumber(String _countryLessUserNumber) {
        setDataForDb(countryLessUserNumber, _countryLessUserNumber);
    }

    private static final String ShowOnboardingQuestionScreen = "ShowOnboardingQuestionScreen";

    /**
     * The default false makes this behave like the one-argument reader: unset or failed reads give
     * false.
     */
    public static Boolean getShowOnboardingQuestionScreen() {
        return getDataFromDbs(ShowOnboardingQuestionScreen, false);
    }

    public static void setShowOnboardingQuestionScreen(Boolean _ShowOnboardingQuestionScreen) {
        setDataForDbs(ShowOnboardingQuestionScreen, _ShowOnboardingQuestionScreen);
    }

    private static final String ShowDetailedOnboardingQuestionScreen = "ShowDetailedOnboardingQuestionScreen";

    public static Boolean getShowDetailedOnboardingQuestionScreen() {
        return getDataFromDbs(ShowDetailedOnboardingQuestionScreen, false);
    }

    public static void setShowDetailedOnboardingQuestionScreen(Boolean _ShowDetailedOnboardingQuestionScreen) {
        setDataForDbs(ShowDetailedOnboardingQuestionScreen, _ShowDetailedOnboardingQuestionScreen);
    }


    private static final String DailyReminderTime = "DailyReminderTime";

    /**
     * Stored as text; callers convert it to a time and must handle "" when no reminder was set.
     */
    public static String getDailyReminderTime() {
        return getDataFromDb(DailyReminderTime);
    }

    public static void setDailyReminderTime(String _DailyReminderTime) {
        setDataForDb(DailyReminderTime, _DailyReminderTime);
    }

    private static final String DailyReminderType = "DailyReminderType";

    /**
     * Returns 0 when unset, so a type of 0 cannot be told apart from "no type chosen".
     */
    public static Integer getDailyReminderType() {
        int counter = getDataFromDbInt(DailyReminderType);

        return counter;
    }

    public static void setDailyReminderType(Integer _DailyReminderType) {
        setDataForDbsInt(DailyReminderType, _DailyReminderType);
    }

    private static final String interstitial_splash_ad_timing = "interstitial_splash_ad_timing";

    /**
     * 0 when unset; the unit of the stored number is decided by the callers that write it.
     */
    public static Long getinterstitial_splash_ad_timing() {
        return getDataFromDbLong(interstitial_splash_ad_timing);
    }

    public static void setinterstitial_splash_ad_timing(Long _interstitial_splash_ad_timing) {
        setDataForDbLong(interstitial_splash_ad_timing, _interstitial_splash_ad_timing);
    }

    private static final String isUserLogged = "isUserLogged";

    /**
     * False when no row exists, so a fresh install reads as not logged in.
     */
    public static Boolean getisUserLogged() {
        return getDataFromDbs(isUserLogged, false);
    }

    public static void setisUserLogged(Boolean _isUserLogged) {
        setDataForDbs(isUserLogged, _isUserLogged);
    }

    private static final String timeToAlarm = "timeToAlarm";

    /**
     * Long timestamp-style value; 0 when unset.
     */
    public static Long gettimeToAlarm() {
        return getDataFromDbLong(timeToAlarm);
    }

    public static void settimeToAlarm(Long _timeToAlarm) {
        setDataForDbLong(timeToAlarm, _timeToAlarm);
    }

    private static final String ReminderHourPosition = "ReminderHourPosition";

    /**
     * Position values default to 0, so an unset picker selects its first entry.
     */
    public static Integer getReminderHourPosition() {
        int counter = getDataFromDbInt(ReminderHourPosition);

        return counter;
    }

    public static void setReminderHourPosition(Integer _ReminderHourPosition) {
        setDataForDbsInt(ReminderHourPosition, _ReminderHourPosition);
    }


    private static final String minutePosition = "minutePosition";

    /**
     * Same 0 default as the hour position; written and read independently.
     */
    public static Integer getminutePosition() {
        int counter = getDataFromDbInt(minutePosition);

        return counter;
    }

    public static void setminutePosition(Integer _minutePosition) {
        setDataForDbsInt(minutePosition, _minutePosition);
    }


    private static final String AMPMPosition = "AMPMPosition";

    /**
     * 0 when unset, like the other picker positions.
     */
    public static Integer getAMPMPosition() {
        int counter = getDataFromDbInt(AMPMPosition);

        return counter;
    }

    public static void setAMPMPosition(Integer _AMPMPosition) {
        setDataForDbsInt(AMPMPosition, _AMPMPosition);
    }


    private static final String ReminderAlarmFinallySet = "ReminderAlarmFinallySet";

    /**
     * False until a reminder has been confirmed and saved.
     */
    public static Boolean getReminderAlarmFinallySet() {
        return getDataFromDbs(ReminderAlarmFinallySet, false);
    }

    public static void setReminderAlarmFinallySet(Boolean _ReminderAlarmFinallySet) {
        setDataForDbs(ReminderAlarmFinallySet, _ReminderAlarmFinallySet);
    }

    private static final String startManualScan = "startManualScan";

    /**
     * Read with an explicit false default; unset and failed reads both give false.
     */
    public static Boolean getstartManualScan() {
        return getDataFromDbs(startManualScan, false);
    }

    public static void setstartManualScan(Boolean _startManualScan) {
        setDataForDbs(startManualScan, _startManualScan);
    }

    private static final String website_url = "website_url";

    /**
     * Returns "" until a URL has been written.
     */
    public static String getwebsite_url() {
        return getDataFromDb(website_url);
    }

    public static void setwebsite_url(String _website_url) {
        setDataForDb(website_url, _website_url);
    }
    private  static final String dailyDaywisedate="dailyDaywisedate";

    /**
     * Date text is stored as given; "" when absent.
     */
    public static String getdailyDaywisedate() {
        return getDataFromDb(dailyDaywisedate);
    }

    public static void setdailyDaywisedate(String _dailyDaywisedate) {
        setDataForDb(dailyDaywisedate, _dailyDaywisedate);
    }

    private  static final String GovtReportingTool="GovtReportingTool";

    /**
     * Stores the given string under "GovtReportingTool"; errors are printed and swallowed by the
     * writer.
     */
    public static void setGovtReportingTool(String govtReportingTool){
        setDataForDb(GovtReportingTool,govtReportingTool);
    }

    /**
     * Returns "" when nothing has been stored.
     */
    public static String getGovtReportingTool(){
        return getDataFromDb(GovtReportingTool);
    }
}
