/*
 * Callbacks a caller supplies to react to the disclosure dialog's two buttons.
 */
package com.garnetia.Dialogs

interface DisclosureDialogCallbacks {
    fun yesButtonClick()
    fun noButtonClick()
}
