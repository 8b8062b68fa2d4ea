/*
 * Serves a fixed list of fragments to a ViewPager2: the page count is the list size, and each
 * position returns the fragment stored at that index rather than a new one.
 */
package com.garnetia.onboardingquestionaire

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

class ViewPagerFragmentAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle, _arrayList: List<Fragment> = mutableListOf()) :
    FragmentStateAdapter(fragmentManager, lifecycle) {
    private val arrayList: List<Fragment> = _arrayList

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun createFragment(position: Int): Fragment {
        return arrayList[position]
    }
}
