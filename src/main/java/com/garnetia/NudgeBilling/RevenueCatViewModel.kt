/*
 * Loads the store's offerings and publishes them as LiveData: the whole Offerings object and the
 * package list of its current offering. A fetch starts when the view model is created, and
 * getOfferings repeats it through RevenueCatHelper. Both paths write the same two fields.
 */
package com.garnetia.NudgeBilling

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garnetia.Utils.RevenueCatHelper
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getOfferingsWith
import kotlinx.coroutines.launch

class RevenueCatViewModel: ViewModel() {

    /**
     * Reading this before a screen assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var selectedPackage: Package
    val listOffering = MutableLiveData<List<Package>>()
    val mOfferings = MutableLiveData<Offerings>()



    fun getOfferings(){
        viewModelScope.launch {
            mOfferings.value = RevenueCatHelper().getOfferings()
            // When there is no current offering or it has no packages, listOffering keeps its
            // earlier value.
            mOfferings.value?.current?.availablePackages?.takeIf { it.isNotEmpty() }?.let {
                listOffering.value = it
            }
        }

    }

    init {
        Purchases.sharedInstance.getOfferingsWith(
            onError = { error ->
                Log.e("get offerings error",error.toString())
            }
        ) {
            Log.e("offerings", it.toString())
            mOfferings.value = it
            mOfferings.value?.current?.availablePackages?.takeIf { it.isNotEmpty() }?.let {
                listOffering.value = it
            }
        }

    }
}
