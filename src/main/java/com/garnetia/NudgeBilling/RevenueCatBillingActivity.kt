/*
 * Runs a paywall screen. It lists subscription packages from RevenueCatViewModel in a horizontal
 * list and lets the user buy the tapped package, or restore an earlier purchase, through
 * RevenueCatHelper. When the result has an active "pro_all_access" entitlement, it reports the
 * plan to the "googlePlaySubscribed" Firebase callable function, records the subscribed state
 * through subscribe and DBUtil, and restarts the app at IntroLogo in a fresh task. The "isFrom"
 * and "fromSettings" extras are read before the views are bound because they decide whether a
 * close button or a watch-ads entry is offered. Hardcoded review cards and an FAQ expandable list
 * fill the rest of the page, and FAQ taps and review scrolling log analytics events.
 */
package com.garnetia.NudgeBilling

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.functions.FirebaseFunctions
import com.garnetia.Adapters.NewBillingsPlanAdapter
import com.garnetia.Adapters.UserReviewsAdapter
import com.garnetia.Dialogs.InterstitialAdDialog
import com.garnetia.FAQ.FAQSubsAdapter
import com.garnetia.Main.HowFreeTrialWorksActivity
import com.garnetia.Main.IntroLogo
import com.garnetia.R
import com.garnetia.Utils.RevenueCatHelper
import com.garnetia.Utils.firebaseAnalytics
import com.garnetia.Utils.getEmail
import com.garnetia.Utils.hide
import com.garnetia.Utils.isConnected
import com.garnetia.Utils.isPaidCountryUsers
import com.garnetia.Utils.isSubscribed
import com.garnetia.Utils.show
import com.garnetia.Utils.subscribe
import com.garnetia.db.DBUtil
import com.singular.sdk.Singular

import java.util.ArrayList
import java.util.HashMap

/**
 * Only the package tap handler sets viewModel.selectedPackage and shows btnProceed, and both
 * purchase paths later read that package's product id.
 */
class RevenueCatBillingActivity : AppCompatActivity() {
    /**
     * Shared with the adapters and purchase callbacks: listOffering feeds the package list,
     * mOfferings is handed to the adapter, and selectedPackage holds the user's pick.
     */
    lateinit var viewModel: RevenueCatViewModel
    var txtOfferValidity: TextView? = null
    private var isFromSettings: Boolean = false
    lateinit var btnProceed: Button
    private lateinit var cl_content: ConstraintLayout
    private lateinit var llTopCard: LinearLayout
    private lateinit var llWatchAds: LinearLayout
    private lateinit var imgPayWallClose: ImageView
    private lateinit var onBoardingProgressBar: ProgressBar
    private lateinit var progressbar: ProgressBar
    private lateinit var txtDescription: TextView
    private var hasUserReviewsSeen: Boolean = false
    /**
     * Compared against "mainactivity" and "rewardActivity" to choose which exit controls appear;
     * it stays empty when the extra is absent.
     */
    private var isFrom: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_revenue_cat_billing)
        viewModel = ViewModelProvider(this).get(RevenueCatViewModel::class.java)

        // If the intent has no extras, the !! throws before fromSettings is read, and both fields
        // keep their defaults of "" and false.
        try {
            isFrom = intent.extras!!.getString("isFrom", "")
            isFromSettings = intent.getBooleanExtra("fromSettings", false)
        } catch (e: Exception) {

        }

        // Must come after the extras are read, since its visibility branches test isFrom and
        // isFromSettings, and before clickListeners, which uses the lateinit views it binds.
        findViewsAndSet()
        // Both branches hide the two progress bars; only the offline branch also shows a toast.
        if (!isConnected()) {
            onBoardingProgressBar.setVisibility(View.GONE)
            progressbar.setVisibility(View.GONE)
            Toast.makeText(applicationContext, getString(R.string.check_internet), Toast.LENGTH_LONG)
                .show()
        } else {
            onBoardingProgressBar.setVisibility(View.GONE)
            progressbar.setVisibility(View.GONE)
        }
        findViewById<RecyclerView>(R.id.rvBilling).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)


        clickListeners()
        // A non-empty offering list builds the package adapter, while an empty list asks the view
        // model to fetch the offerings again. mOfferings must already hold a value when the list
        // is non-empty, or the !! below throws.
        viewModel.listOffering.observe(this, {
            if (it.isNotEmpty()) {

                findViewById<RecyclerView>(R.id.rvBilling).adapter =
                    viewModel.listOffering.value?.let { offeringList ->
                        NewBillingsPlanAdapter(offeringList, NewBillingsPlanAdapter.OnClickListener { pkg, metaData ->

                            viewModel.selectedPackage = pkg
                            // metaData is nullable, so a package without metadata leaves both
                            // texts null and the button shows no label.
                            txtOfferValidity?.text = metaData?.textDescription
                            btnProceed.text = metaData?.buttonText
                            btnProceed.setVisibility(View.VISIBLE)

                        }, viewModel.mOfferings.value!!, this)
                    }
            }else{
                viewModel.getOfferings()
            }
        })
        loadReviewsGovrecyclerView()
        loadFAQ()
    }

    private fun loadReviewsGovrecyclerView() {
        findViewById<RecyclerView>(R.id.rvUserReviews).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // Four fixed reviews, each with a name, the initial shown in its avatar, the text and an
        // avatar colour resource.
        val list: ArrayList<UserReviewsViewModel> = ArrayList()
        list.apply {
            add(
                UserReviewsViewModel(
                    "Robin",
                    "R", "This is a god sent app. This app not only located the criminals but provided me the proof I needed for authorities. I'm so happy I can prove I'm not crazy!",R.color.red
                )
            )
            add(
                UserReviewsViewModel(
                    "Morgan",
                    "M", "Amazing, having much peace of mind with the update. Thanks for the smooth clean and user friendly interface. App dev doing a pretty amazing job.",R.color.blue_alt)
            )
            add(
                UserReviewsViewModel(
                    "Mr. Kale",
                    "K", "It's the best security app I have been seen for ever",R.color.colorPrimaryDark)
            )

            add(
                UserReviewsViewModel(
                    "TAYLOR",
                    "T", "Every android user must have this app",R.color.accent_green)
            )

        }

        val adapter = UserReviewsAdapter(list)
        findViewById<RecyclerView>(R.id.rvUserReviews).adapter = adapter
    }

    private fun loadFAQ() {
        val titleList = resources.getStringArray(R.array.faq_titles_subs_updated)

        // The data getter rebuilds its map on every access, pairing each FAQ title with its answer
        // array.
        val dataDetail = data

        val adapter = FAQSubsAdapter(this, titleList, dataDetail)

        findViewById<ExpandableListView>(R.id.expandableList).setAdapter(adapter)
        // Removing the group indicator leaves the adapter's own group views to show the expanded
        // state.
        findViewById<ExpandableListView>(R.id.expandableList).setGroupIndicator(null)

        // Puts the indicator bounds from 40 px left of the list's right edge up to its width.
        findViewById<ExpandableListView>(R.id.expandableList).setIndicatorBounds(
            findViewById<ExpandableListView>(R.id.expandableList).getRight() - 40,
            findViewById<ExpandableListView>(R.id.expandableList).width
        )

        findViewById<ExpandableListView>(R.id.expandableList)
            .setOnGroupClickListener(object : ExpandableListView.OnGroupClickListener {
                override fun onGroupClick(
                    parent: ExpandableListView?,
                    view: View?,
                    groupPosition: Int,
                    id: Long
                ): Boolean {

                    firebaseAnalytics("subscriptionpage_faqs_viewed")

                    parent?.let { setListViewHeight(it, groupPosition) }
                    // Returning false lets the list do its normal expand or collapse after this
                    // handler, which is why setListViewHeight sizes for the toggled state instead
                    // of the current one.
                    return false

                }

            })

    }

    /**
     * Titles are matched to answers by position: the first two titles both get subsfaqonea and the
     * third gets subsfaqtwoa. More than five titles make get throw IndexOutOfBoundsException, and
     * a repeated title keeps only its last answer.
     */
    private val data: HashMap<String, Array<String>>
        get() {
            val listData = HashMap<String, Array<String>>()
            val array1 = arrayOf<Array<String>>(
                resources.getStringArray(R.array.subsfaqonea),
                resources.getStringArray(R.array.subsfaqonea),
                resources.getStringArray(R.array.subsfaqtwoa),
                resources.getStringArray(R.array.subsfaqthreea),
                resources.getStringArray(R.array.subsfaqfoura)
            )
            val listArray: List<Array<String>> = java.util.ArrayList<Array<String>>(array1.toList())
            val title = resources.getStringArray(R.array.faq_titles_subs_updated)
            var index: Int = 0
            for (item: String in title) {
                val t = listArray.get(index)
                listData[item] = t
                index++
            }
            return listData
        }

    // Sizes the list to fit all groups plus the children of groups that will be expanded after this click
    private fun setListViewHeight(listView: ExpandableListView, group: Int) {
        val listAdapter = listView.expandableListAdapter
        val widthSpec = View.MeasureSpec.makeMeasureSpec(
            listView.width,
            View.MeasureSpec.EXACTLY
        )
        var totalHeight = 0
        val desiredWidth = widthSpec
        var groupItem: View?
        for (i in 0 until listAdapter.groupCount) {
            groupItem = listAdapter.getGroupView(i, false, null, listView)
            groupItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED)
            totalHeight += groupItem.measuredHeight
            // The clicked group toggles, so its current expanded state is inverted
            if ((listView.isGroupExpanded(i) && i != group)
                || (!listView.isGroupExpanded(i) && i == group)
            ) {
                for (j in 0 until listAdapter.getChildrenCount(i)) {
                    val listItem = listAdapter.getChildView(
                        i, j, false, null,
                        listView
                    )
                    listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED)
                    totalHeight += listItem.measuredHeight
                }
            }
        }
        val params = listView.layoutParams
        // Only the dividers between groups are added, groupCount minus one of them, so 5 groups
        // with 2 px dividers add 8 px; dividers next to children are not counted.
        var height = (totalHeight
                + listView.dividerHeight * (listAdapter.groupCount - 1))
        // A total under 10 px, such as when the list has no groups, falls back to a height of 300
        // px.
        if (height < 10) height = 300
        params.height = height

        listView.layoutParams = params

        listView.requestLayout()
    }

    private fun clickListeners() {
        // Restore errors are ignored, and nothing happens unless the restored info has an active
        // "pro_all_access" entitlement.
        findViewById<TextView>(R.id.txtRestorePurchase).setOnClickListener() {
            RevenueCatHelper().restorePurchase(callbackError = {
            }, callbackSuccess = { info ->
                if (info.entitlements["pro_all_access"]?.isActive == true) {

                    // A restore has no new transaction, so the token is sent as an empty string,
                    // and the plan comes from whatever package is currently selected.
                    val loadMap: HashMap<String, String> = hashMapOf("email" to getEmail(this), "token" to "",
                        "timestamp" to System.currentTimeMillis().toString(), "plan" to viewModel.selectedPackage.product.id)
                    val functions: FirebaseFunctions = FirebaseFunctions.getInstance()
                    // The returned task is not observed, so the local subscribed state below is
                    // written whether or not the server call succeeds.
                    functions.getHttpsCallable("googlePlaySubscribed")
                        .call(loadMap)


                    subscribe("googleplay", "active")
                    DBUtil.setFirstTimeBillingScreenNudge(true)
                    DBUtil.setIsEverRewardAdsRewardTaken(true)


                    DBUtil.setIsBasicUser(2)

                    val intent = Intent(this, IntroLogo::class.java)
                    // CLEAR_TASK with NEW_TASK drops the whole back stack, so IntroLogo starts a
                    // new task and Back cannot return to this paywall.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK

                    startActivity(intent)

                    finish()
                }
            })

        }
        // Purchase errors and cancellations are ignored, and the success path runs the same steps
        // as a restore except that it sends the transaction's purchase token.
        btnProceed.setOnClickListener {
            val rcHelper = RevenueCatHelper()
            rcHelper.makePurchase(viewModel.selectedPackage,
                this,

                    { purchaseError, isCancelled ->

                },
                { transaction, info ->
                    if (info.entitlements["pro_all_access"]?.isActive == true) {

                        val loadMap: HashMap<String, String?>

                        // When no email is stored, the email key is left out of the payload
                        // instead of being sent empty, and the token may be null if the
                        // transaction is null.
                        var hasEmail = getEmail(this).length > 0

                        if (hasEmail){
                            loadMap = hashMapOf("email" to getEmail(this), "token" to transaction?.purchaseToken,
                                "timestamp" to System.currentTimeMillis().toString(), "plan" to viewModel.selectedPackage.product.id)
                            FirebaseFunctions.getInstance().getHttpsCallable("googlePlaySubscribed")
                                .call(loadMap)
                        }else{
                             loadMap = hashMapOf( "token" to transaction?.purchaseToken,
                                "timestamp" to System.currentTimeMillis().toString(), "plan" to viewModel.selectedPackage.product.id)
                            FirebaseFunctions.getInstance().getHttpsCallable("googlePlaySubscribed")
                                .call(loadMap)
                        }

                        subscribe("googleplay", "active")
                        DBUtil.setFirstTimeBillingScreenNudge(true)
                        DBUtil.setIsEverRewardAdsRewardTaken(true)

                        DBUtil.setIsBasicUser(2)
                        val intent = Intent(this, IntroLogo::class.java)
                        intent.flags =
                                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                        finish()
                    }
                })
        }

        imgPayWallClose.setOnClickListener {
            // When isSubscribed is true and the user is not in a paid country, the close button
            // first shows an interstitial dialog, and its dismissal decides the next step;
            // otherwise the screen just closes.
            if (isSubscribed(this) && !isPaidCountryUsers(this)) {
                val dialog = InterstitialAdDialog()
                dialog.setOnDismissListener {
                    // Users who came from settings, the main screen or the reward screen are
                    // returned there, and all others are sent on to the watch-ads flow.
                    if (isFromSettings || isFrom == "mainactivity" || isFrom == "rewardActivity") {
                        finish()
                        firebaseAnalytics("subscriptionpage_click_free_access")
                    } else {
                        firebaseAnalytics("subscriptionpage_click_free_access")

                        Singular.event("subscriptionpage_close_button_clicked")
                        // Reuses the watch-ads click handler, so its connectivity check also
                        // applies to this path.
                        llWatchAds.performClick()
                    }
                }
                dialog.show(supportFragmentManager, "addContactDialog")
            } else {
                finish()

            }
        }

        llWatchAds.setOnClickListener {

            // Offline taps only show a toast and keep the paywall open; online taps replace it
            // with HowFreeTrialWorksActivity.
            if (isConnected()) {

                val intent = Intent(this, HowFreeTrialWorksActivity::class.java)
                startActivity(intent)
                finish()

            } else {
                Toast.makeText(
                    applicationContext,
                    getString(R.string.check_internet),
                    Toast.LENGTH_LONG
                ).show()
            }

        }

    }

    private fun findViewsAndSet() {
          txtOfferValidity = findViewById(R.id.txtOfferValidity)
          llTopCard = findViewById(R.id.llTopCard)
          cl_content = findViewById(R.id.cl_content)
          btnProceed = findViewById(R.id.btnProceed)
          llWatchAds = findViewById(R.id.llWatchAds)
          progressbar = findViewById(R.id.progressbar)
          imgPayWallClose = findViewById(R.id.imgPayWallClose)
          onBoardingProgressBar = findViewById(R.id.onBoardingProgressBar)
          txtDescription = findViewById(R.id.txtDescription)

          // Coming from settings, being a paid-country user, or coming from the reward screen
          // hides the watch-ads row. Otherwise a "mainactivity" source shows the close button and
          // hides the row, and any other source hides the close button and shows the row.
          if (isFromSettings  || isPaidCountryUsers(this) || isFrom == "rewardActivity") {

              findViewById<RelativeLayout>(R.id.rlWatchAds).hide()
          } else if (!isFromSettings && !isPaidCountryUsers(this)){
              if (!isFromSettings && isFrom != "mainactivity" && isFrom != "rewardActivity") {

                  imgPayWallClose.hide()
                  findViewById<RelativeLayout>(R.id.rlWatchAds).show()
              } else {
                  findViewById<RelativeLayout>(R.id.rlWatchAds).hide()
                  imgPayWallClose.show()
              }
          } else {
              imgPayWallClose.hide()
          }

        // Once the billing nudge flag has been set, the watch-ads row is decided again from
        // country and source alone, overriding the choice above, while the close button keeps its
        // earlier state.
        if (DBUtil.getFirstTimeBillingScreenNudge()) {
            if (isPaidCountryUsers(this)) {
                findViewById<RelativeLayout>(R.id.rlWatchAds).setVisibility(View.GONE)
            } else {
                if (isFromSettings || isFrom == "mainactivity" || isFrom == "rewardActivity") {

                    findViewById<RelativeLayout>(R.id.rlWatchAds).hide()
                } else {
                    findViewById<RelativeLayout>(R.id.rlWatchAds).show()
                }
            }
        }

        findViewById<NestedScrollView>(R.id.scrollmil).viewTreeObserver.addOnScrollChangedListener {

            var scrollBounds = Rect()

            // getLocalVisibleRect returns true when any part of the reviews list is on screen, and
            // the hasUserReviewsSeen flag keeps the event to one per instance of this screen.
            if (findViewById<RecyclerView>(R.id.rvUserReviews).getLocalVisibleRect(scrollBounds)) {
                if (!hasUserReviewsSeen) {

                    firebaseAnalytics("subscriptionpage_user_reviews_viewed")
                    hasUserReviewsSeen = true
                }
            }
        }

    }
}
