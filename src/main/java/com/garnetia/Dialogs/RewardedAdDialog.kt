package com.garnetia.Dialogs

/**
 * Two constants, ACTIVATE_SECURITY and SETUP_COMPLETE, with no members or data.
 */
enum class RewardedAdDialog {
    ACTIVATE_SECURITY,
    SETUP_COMPLETE
}
