/*
 * Shows the about screen: its links open store pages, a share chooser, a social profile and an
 * email chooser, and for users without the premium flag it sets up in-app billing and a banner ad.
 * The premium flag in storeUserData decides most of this. onCreate reads it to hide the subscribe
 * link and to decide whether to start billing, and loadBannerAd reads it to load or remove the ad.
 * Once billing connects, onBillingInitialized recomputes the flag from owned purchases and
 * subscriptions, saves it, broadcasts the change and refreshes the ad. A completed purchase sets
 * the flag and broadcasts the same action.
 */
package com.solvalix.main

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.SkuDetails
import com.anjlab.android.iab.v3.TransactionDetails
import com.google.android.gms.ads.AdRequest
import com.solvalix.MyApplication
import com.solvalix.R
import com.solvalix.utils.Utils
import kotlinx.android.synthetic.main.activity_about.*

class AboutActivity : BaseActivity(), BillingProcessor.IBillingHandler {

    // Stays null when the user was premium at creation, when billing is unavailable, or when setup
    // threw. Every use checks for null first.
    var billingProcessor: BillingProcessor? = null
    // Holds the service availability check made in initBilling. purchaseItem refuses to start a
    // purchase unless it is true.
    var isAvailable: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.setTheme(this)
        setContentView(R.layout.activity_about)
        setSupportActionBar(toolBarAbout)
        supportActionBar!!.title = getString(R.string.label_about)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Read once here, so the link does not hide itself if the flag changes later while this
        // screen is open.
        textViewSubscribe.visibility = if (storeUserData.getBoolean(Utils.KEY_PREMIUM_PURCHASED)) View.GONE else View.VISIBLE

        textViewSubscribe.setOnClickListener { purchaseItem(Utils.SKU_REMOVE_AD) }

        // The market: scheme needs a store app to handle it. When none exists, startActivity
        // throws ActivityNotFoundException and the web search URL is opened instead.
        textViewOtherApps.setOnClickListener {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + "Example+Developer")))
            } catch (activityNotFoundException: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=pub:" + "Example+Developer")))
            }
        }

        textViewShareApp.setOnClickListener {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "text/plain"
            // The shared text is the share message followed by a store link built from this app's
            // own package name.
            sendIntent.putExtra(Intent.EXTRA_TEXT, "${getString(R.string.share_message)} https://play.google.com/store/apps/details?id=$packageName")
            startActivity(Intent.createChooser(sendIntent, getString(R.string.send_to)))
        }

        // Uses the same market-then-web fallback as the other-apps link, here for this app's own
        // details page.
        textViewAppReview.setOnClickListener {
            val appPackageName = packageName
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
            } catch (anfe: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
            }
        }

        textViewTwitter.setOnClickListener {
            var intent: Intent?
            try {
                // getPackageInfo throws when the package is not installed, so the catch switches
                // to the web profile URL. Any other exception takes the same fallback.
                packageManager.getPackageInfo("com.twitter.android", 0)
                intent = Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=ExampleDev"))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            } catch (e: Exception) {
                intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/ExampleDev"))
            }

            startActivity(intent)
        }

        textViewCallUs.setOnClickListener {
            val selectorIntent = Intent(Intent.ACTION_SENDTO)
            selectorIntent.data = Uri.parse("mailto:")

            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.type = "message/rfc822"
            // The ACTION_SENDTO selector with a mailto: URI limits the chooser to email apps. The
            // ACTION_SEND intent still carries the recipient, subject and body extras.
            emailIntent.selector = selectorIntent

            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("contact@mail.example"))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "")
            emailIntent.putExtra(Intent.EXTRA_TEXT, "")

            try {
                startActivity(Intent.createChooser(emailIntent, getString(R.string.choose_email_client)))
            } catch (e: Exception) {
                // A failure to show the chooser is reported with the exception message instead of
                // propagating.
                Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
            }
        }

        //in app
        if (!storeUserData.getBoolean(Utils.KEY_PREMIUM_PURCHASED)) {
            // For premium users billing never starts, so billingProcessor stays null and none of
            // the billing callbacks run.
            initBilling()
        }
        loadBannerAd()
    }

    // For non-premium users the banner is made visible and a fresh request is loaded; otherwise
    // the ad is destroyed and hidden. It is called from onCreate and again after billing
    // initializes, so a purchase found at startup removes the ad. Exceptions are only logged.
    private fun loadBannerAd() {
        try {
            if (!storeUserData.getBoolean(Utils.KEY_PREMIUM_PURCHASED)) {
                if (adView != null) {
                    adView.setVisibility(View.VISIBLE)
                    val adRequest = AdRequest.Builder()
                        .build()

                    adView.loadAd(adRequest)
                }

            } else {
                if (adView != null) {
                    adView.destroy()
                    adView.visibility = View.GONE
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up navigation behaves like Back, and the superclass result is still returned.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initBilling() {
        try {
            // If the billing service is absent, no processor is created and purchaseItem does
            // nothing. Setup exceptions are only logged.
            isAvailable = BillingProcessor.isIabServiceAvailable(activity)
            if (isAvailable) {
                billingProcessor = BillingProcessor.newBillingProcessor(activity, Utils.BASE64KEY, this)
                billingProcessor!!.initialize()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (billingProcessor != null) {
            // The billing library takes the results of its own purchase flow. Any other result is
            // passed to the superclass.
            if (!billingProcessor!!.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onDestroy() {
        // Billing is released first, then the ad is destroyed, but only while the premium flag is
        // unset.
        if (billingProcessor != null) {
            billingProcessor!!.release()
        }

        if (!storeUserData.getBoolean(Utils.KEY_PREMIUM_PURCHASED)) {
            if (adView != null) {
                adView.destroy()
            }
        }

        super.onDestroy()
    }

    // Runs after a successful purchase. The broadcast and the saved flag let other screens react.
    // The product's currency and price are then reported through the application's purchaseEvent
    // under "Remove Ads". When no listing details come back, that report is skipped.
    override fun onProductPurchased(productId: String, details: TransactionDetails?) {

        try {
            val intent = Intent()
            intent.action = Utils.ACTION_PREMIUM_PURCHASED
            sendBroadcast(intent)

            storeUserData.setBoolean(Utils.KEY_PREMIUM_PURCHASED, true)

            if (billingProcessor != null) {
                val skuDetails = billingProcessor!!.getPurchaseListingDetails(productId)

                skuDetails?.let {
                    MyApplication.instance.purchaseEvent("Remove Ads", productId, skuDetails.currency, skuDetails.priceValue.toString())
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPurchaseHistoryRestored() {
    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
    }

    // Runs when the billing connection is ready. After refreshing owned purchases, the user counts
    // as premium if the remove-ads product is owned or any returned subscription is active.
    // Example: with remove-ads not owned and two subscription listings, one active, the result is
    // true. The result overwrites the stored flag, so a lapsed subscription clears it. The title
    // then gains a " Pro" suffix only when the flag is set, listeners are notified, and the ad is
    // reloaded or removed.
    override fun onBillingInitialized() {
        try {
            if (billingProcessor == null)
                return

            billingProcessor!!.loadOwnedPurchasesFromGoogle()

            val subscriptionSkuId = ArrayList<String>()
            subscriptionSkuId.add(Utils.SUB_MONTH)
            subscriptionSkuId.add(Utils.SUB_SIX_MONTH)
            subscriptionSkuId.add(Utils.SUB_YEAR)

            // Only subscription IDs that come back in this listing are checked below. An empty
            // list leaves the result at remove-ads ownership alone.
            val skuDetailsList = billingProcessor!!.getSubscriptionListingDetails(subscriptionSkuId) as ArrayList<SkuDetails>
            var purchased = billingProcessor!!.isPurchased(Utils.SKU_REMOVE_AD)
            if (skuDetailsList.size > 0) {
                for (skuDetails in skuDetailsList) {
                    if (billingProcessor!!.isSubscribed(skuDetails.productId)) {
                        purchased = true
                    }
                }
            }

            storeUserData.setBoolean(Utils.KEY_PREMIUM_PURCHASED, purchased)

            supportActionBar!!.title = if (storeUserData.getBoolean(Utils.KEY_PREMIUM_PURCHASED))
                "${getString(R.string.app_name)} Pro"
            else
                getString(R.string.app_name)


            val intent = Intent()
            intent.action = Utils.ACTION_PREMIUM_PURCHASED
            sendBroadcast(intent)
            loadBannerAd()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Starts the store purchase flow only when billing is available and a processor exists;
    // otherwise a tap does nothing. The outcome comes back through onActivityResult.
    private fun purchaseItem(skuId: String) {
        try {
            if (billingProcessor != null && isAvailable)
                billingProcessor!!.purchase(activity, skuId)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
