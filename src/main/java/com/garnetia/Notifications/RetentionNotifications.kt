/*
 * Pairs each retention notification kind with two string resource IDs, one for its title and one
 * for its body text.
 */
package com.garnetia.Notifications

import com.garnetia.R

/**
 * title and description are R.string resource IDs, not text, so they must be resolved through a
 * Context before they are shown; the two promotion entries each carry their own pair.
 */
enum class RetentionNotifications(val title: Int, val description: Int) {
    NOTIFICATION_ADDED_VALUE(R.string.ret_not_added_value_title, R.string.ret_not_added_value_desc),
    NOTIFICATION_PERMISSIONS_TUTORIAL(
        R.string.ret_not_permissions_tutorial_title,
        R.string.ret_not_permissions_tutorial_desc
    ),
    NOTIFICATION_ENABLE_FAKE_SHUTDOWN(
        R.string.ret_not_fake_shutdown_title,
        R.string.ret_not_fake_shutdown_desc
    ),
    NOTIFICATION_REGISTER(R.string.ret_not_register_title, R.string.ret_not_register_desc),
    NOTIFICATION_TEST_WEBSITE(R.string.ret_not_website_title, R.string.ret_not_website_desc),
    NOTIFICATION_INVITE_FAMILY(R.string.ret_not_invite_title, R.string.ret_not_invite_desc),
    NOTIFICATION_ENABLE_PANIC_BUTTON(
        R.string.ret_not_panic_button_title,
        R.string.ret_not_panic_button_desc
    ),
    NOTIFICATION_ENABLE_FAKE_AIRPLANE_MODE(
        R.string.ret_not_fake_airplane_title,
        R.string.ret_not_fake_airplane_desc
    ),
    NOTIFICATION_ENABLE_INTRUDER_SELFIE(
        R.string.ret_not_intruder_selfie_title,
        R.string.ret_not_intruder_selfie_desc
    ),
    NOTIFICATION_PROMOTION(R.string.ret_not_promotion_title, R.string.ret_not_promotion_desc),
    NOTIFICATION_LAST_PROMOTION(
        R.string.ret_not_last_promotion_title,
        R.string.ret_not_last_promotion_desc
    );
}
