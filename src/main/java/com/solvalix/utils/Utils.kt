package com.solvalix.utils

import android.app.Activity
import com.solvalix.R

object Utils {

    // Part lengths in milliseconds: each app's longest clip.
    const val INSTAGRAM_VIDEO = 60000
    const val INSTAGRAM_STORY = 15000
    const val WHATSAPP_VIDEO = 30000
    const val TWITTER_VIDEO = 140000
    const val SNAP_VIDEO = 10000

    /**
     * The StoreUserData key for premium. The screens hide the subscribe offer and the ad banner
     * when it is true.
     */
    const val KEY_PREMIUM_PURCHASED = "premium_purchased"
    const val ACTION_PREMIUM_PURCHASED = "com.solvalix.ACTION_PREMIUM_PURCHASED"

    /**
     * Store product ids. They must match the products set up in the store.
     */
    const val SKU_REMOVE_AD = "remove_ads"
    const val SUB_MONTH = "sub_month"
    const val SUB_SIX_MONTH = "sub_six_month"
    const val SUB_YEAR = "sub_year"

    // The store's licence key for purchase signatures. None is made here: it stays empty.
    const val BASE64KEY = ""

    /**
     * Call before the activity inflates its views, or they keep the previous theme.
     */
    fun setTheme(activity: Activity) {
        activity.setTheme(R.style.AppTheme)
    }
}
