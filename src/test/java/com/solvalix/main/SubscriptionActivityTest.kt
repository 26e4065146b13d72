/*
 * Checks SubscriptionActivity's action bar title, how a plan tab looks once tapped, and the toast
 * shown for a billing error.
 */
package com.solvalix.main

import com.solvalix.R
import kotlinx.android.synthetic.main.activity_subscription.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SubscriptionActivityTest {

    private fun start() = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()

    @Test
    fun tabShowsItsTitleAndRing() {
        val activity = start()
        assertEquals("Subscription", activity.supportActionBar!!.title)
        activity.textViewSixMonth.performClick()
        assertEquals("Six month subscription", activity.textViewTitle.text)
        // The tapped tab gets the filled ring background and white text, while the month tab is
        // left with no background at all.
        assertEquals(R.drawable.drawable_ring_filled_2, shadowOf(activity.textViewSixMonth.background).createdFromResId)
        assertEquals(activity.getColor(R.color.white), activity.textViewSixMonth.currentTextColor)
        assertNull(activity.textViewMonth.background)
    }

    @Test
    fun billingErrorShowsItsToast() {
        val activity = start()
        // onBillingError is called directly with code 1 and a null error; the test expects that
        // code to show the cancel toast.
        activity.onBillingError(1, null)
        assertEquals("Purchase cancel by User.", ShadowToast.getTextOfLatestToast())
    }
}
