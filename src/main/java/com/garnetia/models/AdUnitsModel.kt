/*
 * Holds one string per named ad slot, covering app open, banner, interstitial, native and rewarded
 * placements, as a single immutable value with no behaviour of its own.
 */
package com.garnetia.models

/**
 * Every property is a non-null String with no default, so a caller must supply all thirty-four
 * values when constructing it; being a data class, it compares by value and offers copy and
 * component functions in declaration order.
 */
data class AdUnitsModel(
    val app_open_ad: String,
    val banner_ad: String,
    val banner_ad_home_bottom: String,
    val banner_ad_home_top: String,
    val banner_ad_settings: String,
    val banner_ad_support: String,
    val interstitial_ad: String,
    val native_app_list: String,
    val native_app_lock_menu: String,
    val native_calculator: String,
    val native_car_collition: String,
    val native_emergency_contacts: String,
    val native_emergency_off: String,
    val native_emergency_on: String,
    val native_fake_airplane: String,
    val native_fake_shutdown: String,
    val native_faq_large: String,
    val native_faq_small: String,
    val native_home_large: String,
    val native_home_small: String,
    val native_intruder_selfie: String,
    val native_lock_screen: String,
    val native_low_battery: String,
    val native_onboarding: String,
    val native_panic_button: String,
    val native_panic_button_setting: String,
    val native_permission: String,
    val native_return_message: String,
    val native_settings: String,
    val native_sim_selection: String,
    val native_subsription: String,
    val native_track_phone: String,
    val rewarded_ad: String,
    val rewarded_interstitial: String
)
