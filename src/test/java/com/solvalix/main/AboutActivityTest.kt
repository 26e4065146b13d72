/*
 * Checks AboutActivity under Robolectric: its action bar title and up button, whether the
 * subscribe link and banner ad show for free and premium users, and the intent each link starts.
 * Every test builds a fresh activity with start(). Clicks are checked by reading the next started
 * intent from the activity's shadow. The premium case writes its flag to SharedPreferences before
 * the activity exists.
 */
package com.solvalix.main

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.ActionBar
import com.solvalix.R
import com.solvalix.utils.StoreUserData
import com.solvalix.utils.Utils
import kotlinx.android.synthetic.main.activity_about.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    /**
     * setup() takes the activity through create, start, resume and visible, so its views and
     * action bar exist before any assertion.
     */
    private fun start() = Robolectric.buildActivity(AboutActivity::class.java).setup().get()

    @Test
    fun opensTitledAboutWithUpSubscribeAndBanner() {
        val activity = start()
        assertEquals("About", activity.supportActionBar!!.title)
        assertTrue(activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        assertEquals(View.VISIBLE, activity.textViewSubscribe.visibility)
        assertEquals(View.VISIBLE, activity.adView.visibility)
    }

    @Test
    fun linksOpenStoreTwitterShareAndEmail() {
        val activity = start()
        // Each call removes and returns the oldest intent the activity has started, so the links
        // are clicked and checked one at a time, in order.
        val started = { shadowOf(activity).nextStartedActivity }

        activity.textViewAppReview.performClick()
        assertEquals(Uri.parse("market://details?id=com.solvalix"), started().data)
        // Without the Twitter app installed, its web page opens.
        activity.textViewTwitter.performClick()
        assertEquals("http", started().data!!.scheme)

        activity.textViewShareApp.performClick()
        val share = started()
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The chooser wraps the real send intent as its EXTRA_INTENT; that intent's text must
        // start with the share message and end with the app's store web link.
        val text = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith(activity.getString(R.string.share_message)))
        assertTrue(text.endsWith("https://play.google.com/store/apps/details?id=com.solvalix"))

        activity.textViewCallUs.performClick()
        val email = started()
        assertEquals(Intent.ACTION_CHOOSER, email.action)
        val send = email.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The mailto selector limits the chooser to apps that handle email, while the send intent
        // itself carries the message.
        assertEquals("mailto", send.selector!!.data!!.scheme)
    }

    @Test
    fun premiumHidesSubscribeAndBanner() {
        // The flag is stored before start() so it is already in place when the activity is
        // created.
        StoreUserData(RuntimeEnvironment.getApplication()).setBoolean(Utils.KEY_PREMIUM_PURCHASED, true)
        val activity = start()
        assertEquals(View.GONE, activity.textViewSubscribe.visibility)
        assertEquals(View.GONE, activity.adView.visibility)
    }
}
