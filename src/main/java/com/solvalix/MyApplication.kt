/*
 * Application subclass that sets up multidex, a process-wide VM policy and a Firebase Analytics
 * client in its startup hooks, then offers two helpers that log analytics events. Other code
 * reaches it through the companion's instance, which is assigned only in onCreate, so reading it
 * before then throws. Both helpers skip the logging call while the analytics client is still null.
 */
package com.solvalix

import android.content.Context
import android.os.Bundle
import android.os.StrictMode
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.google.firebase.analytics.FirebaseAnalytics
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class MyApplication : MultiDexApplication() {

    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    companion object {
        lateinit var instance: MyApplication
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // This runs in attachBaseContext so that secondary dex files load before onCreate or any
        // other application code runs.
        MultiDex.install(base)
    }

    override fun onCreate() {
        super.onCreate()
        instance = this

        // Replaces the process VM policy with one built without any detect calls.
        val policy = StrictMode.VmPolicy.Builder().build()
        StrictMode.setVmPolicy(policy)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
    }

    fun purchaseEvent(title: String, content: String, currency: String, price: String) {
        try {
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, title)
            params.putString("content", content)
            params.putString(FirebaseAnalytics.Param.CURRENCY, currency)
            params.putString(FirebaseAnalytics.Param.PRICE, price)

            // The start date is the current time to the second, in the default time zone.
            // Locale.ENGLISH keeps the digits in ASCII whatever the device language.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
            val calendar: Calendar = Calendar.getInstance()
            val startDate: String = dateFormat.format(calendar.time)
            params.putString(FirebaseAnalytics.Param.START_DATE, startDate)
            params.putString("RENEW", "")
            mFirebaseAnalytics?.logEvent("IN_APP_PURCHASE", params)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun splitOptionEvent(splitOption: String) {
        try {
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Split option selection")
            params.putString("content", splitOption)
            mFirebaseAnalytics?.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
