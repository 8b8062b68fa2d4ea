/*
 * Hosts the onboarding questionnaire as a ViewPager2 of fragments, with a page indicator below a
 * toolbar. onCreate sets up the toolbar first and then the pager. The pager's page list depends on
 * a stored flag: when it is set, the interest question follows sign-up for five pages, otherwise
 * there are four. Swiping is turned off, so pages change only through changeViewPagerPosition and
 * the toolbar's Up button, which onOptionsItemSelected maps to stepping back or closing the
 * screen.
 */
package com.garnetia.onboardingquestionaire

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager2.widget.ViewPager2
import com.garnetia.R
import com.garnetia.Utils.isUserRegistered
import com.garnetia.db.DBUtil
import com.zhpan.indicator.IndicatorView

class OnboardingQuestionaireActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_onboarding_questionaire)
        setupToolbar()
        setupViewPager()

    }

    fun setupToolbar() {    //toolbar
        findViewById<Toolbar>(R.id.toolbarGet).setContentInsetsAbsolute(0, 0)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbarGet))

        // The blank title keeps the toolbar free of text, so the Up arrow enabled next is the only
        // thing added to it.
        supportActionBar?.title = ""


        //toolbar configurations
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun setupViewPager() {
        //Slider Implementation
        val pagerAdapter = if (DBUtil.getShowOnboardingQuestionScreen()) ViewPagerFragmentAdapter(
            supportFragmentManager, lifecycle, listOf(
                QuestionOneFragment(),
                QuestionTwoFragment(),
                SignUpFragment(),
                QuestionInterestFragment(),
                QuestionAnimationFragment()
            )
        ) else ViewPagerFragmentAdapter(
            supportFragmentManager, lifecycle, listOf(
                QuestionOneFragment(),
                QuestionTwoFragment(),
                SignUpFragment(),
                QuestionAnimationFragment()
            )
        )

        findViewById<ViewPager2>(R.id.slideViewPager).adapter = pagerAdapter
         // With user input off, swipes do nothing, so a page change needs setCurrentItem, as in
         // changeViewPagerPosition or the Up handling below.
         findViewById<ViewPager2>(R.id.slideViewPager).setUserInputEnabled(false)

        val indicatorView = findViewById<IndicatorView>(R.id.indicator_view)
        indicatorView.setSliderColor(getColor(R.color.darker_grey), getColor(R.color.accent_green))
        indicatorView.setSliderWidth(indicatorView.resources.getDimension(R.dimen._30sdp))
        indicatorView.setSliderHeight(indicatorView.resources.getDimension(R.dimen._5sdp))
        indicatorView.setSlideMode(2)
        indicatorView.setIndicatorStyle(4)
        // The adapter was set just above, so the !! holds. The count is 5 when the flag is set and
        // 4 when it is not.
        indicatorView.setPageSize(findViewById<ViewPager2>(R.id.slideViewPager).getAdapter()!!.itemCount);
        indicatorView.setupWithViewPager(findViewById<ViewPager2>(R.id.slideViewPager));
    }


    /**
     * step is a zero-based page index. The animation page is index 4 when the flag is set and 3
     * when it is not, so callers must match the list chosen in setupViewPager.
     */
    public fun changeViewPagerPosition(step: Int) {
        findViewById<ViewPager2>(R.id.slideViewPager).setCurrentItem(step)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == android.R.id.home) {
            // Unregistered users step back one page; registered users or the first page close the screen
            val currentposition = findViewById<ViewPager2>(R.id.slideViewPager).currentItem
            // Example: an unregistered user on page 2 goes back to page 1, while on page 0 the
            // screen finishes whether or not the user is registered.
            if (currentposition != 0 && !isUserRegistered(this)) findViewById<ViewPager2>(R.id.slideViewPager).setCurrentItem(
                (currentposition - 1)
            ) else if (currentposition == 0) finish()
            if (isUserRegistered(this)) finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
