/*
 * Shows a full-screen dialog that the user cannot cancel and that, two seconds after its view is
 * created, hands the activity to AdMobBackFillHelper with an "INTERSTITIAL_AD" key and a callback
 * that closes the dialog. The delayed call runs on a main-looper handler whose queue is cleared in
 * onDestroyView, so it cannot fire after the view is gone. A listener stored through
 * setOnDismissListener is passed the dialog when it is dismissed.
 */
package com.garnetia.Dialogs

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import com.garnetia.R
import com.garnetia.Utils.AdMobBackFillHelper

class InterstitialAdDialog : DialogFragment() {

    private lateinit var rootView: View
    private var mOnDismissListener: DialogInterface.OnDismissListener? = null
    /**
     * Bound to the main looper, so the delayed ad call runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.interstitial_dialog, container, false)
        // Back presses and outside taps cannot close the dialog; the code here closes it only from
        // the helper's callback.
        this.isCancelable = false
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        handler.postDelayed({
            showInterstitialAd()
        }, 2000)
    }

    override fun onDestroyView() {
        // Drops the pending two-second call so showInterstitialAd cannot run after the view is
        // torn down, where requireActivity would throw if the fragment were detached.
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    private fun showInterstitialAd() {
        AdMobBackFillHelper.setAdMobBackFillInitData(
            requireActivity(), "INTERSTITIAL_AD"
        ) {
            // The state-loss variant avoids an IllegalStateException if the callback arrives after
            // the activity has saved its state.
            dismissAllowingStateLoss()
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            // Lets the window extend past the screen insets, so the dialog covers the whole
            // display.
            setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
        }
    }

    fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener?) {
        mOnDismissListener = onDismissListener
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Called after the fragment's own dismissal handling.
        mOnDismissListener?.onDismiss(dialog)
    }
}
