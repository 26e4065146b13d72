/*
 * Shows the store's three subscription plans, lets the user pick one and start a subscription
 * through the anjlab BillingProcessor, and shows the plan and its expiry date once the user is
 * subscribed. onCreate calls initBilling, which creates the processor with this activity as its
 * handler, so results come back through onBillingInitialized, onProductPurchased and
 * onBillingError. onBillingInitialized fills skuDetails and skuDetail, which updateSelection and
 * updateProUI then read. The plan click listeners and the Subscribe button share selectedIndex, so
 * the button buys whichever plan was last tapped. A successful purchase broadcasts an action,
 * stores the premium flag and restarts MainActivity in a cleared task.
 */
package com.solvalix.main

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.Constants
import com.anjlab.android.iab.v3.SkuDetails
import com.anjlab.android.iab.v3.TransactionDetails
import com.solvalix.MyApplication
import com.solvalix.R
import com.solvalix.utils.Utils
import com.solvalix.utils.Utils.ACTION_PREMIUM_PURCHASED
import com.solvalix.utils.Utils.BASE64KEY
import com.solvalix.utils.Utils.KEY_PREMIUM_PURCHASED
import com.solvalix.utils.Utils.SUB_MONTH
import com.solvalix.utils.Utils.SUB_SIX_MONTH
import com.solvalix.utils.Utils.SUB_YEAR
import kotlinx.android.synthetic.main.activity_subscription.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class SubscriptionActivity : BaseActivity(), BillingProcessor.IBillingHandler {

    /**
     * Listing details returned for the three subscription ids; updateSelection reads prices from
     * it by position 0, 1 and 2.
     */
    var skuDetails = ArrayList<SkuDetails>()
    /**
     * The listing the user is subscribed to, set during billing setup or after a purchase;
     * updateProUI does nothing while it is null.
     */
    var skuDetail: SkuDetails? = null
    /**
     * Stays null when the billing service is unavailable or setup throws, and later calls check
     * for that or use !!.
     */
    var billingProcessor: BillingProcessor? = null
    /**
     * Result of the service availability check; subscribeItem refuses to start a purchase when it
     * is false.
     */
    var isAvailable = false
    /**
     * Plan chosen on screen: 0 month, 1 six months, 2 year. The three listeners set it and the
     * Subscribe button reads it.
     */
    var selectedIndex = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied before setContentView so the inflated layout picks up the chosen theme.
        Utils.setTheme(this)
        setContentView(R.layout.activity_subscription)

        setSupportActionBar(toolBarSubscribe)
        // setSupportActionBar on the line above has just installed the toolbar, so the action bar
        // is not null here.
        supportActionBar!!.title = "Subscription"
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Setting up billing here starts the chain that ends in onBillingInitialized, which picks
        // the layout and the first selection.
        initBilling()

        textViewMonth.setOnClickListener {
            selectedIndex = 0
            updateSelection(selectedIndex)
        }
        textViewSixMonth.setOnClickListener {
            selectedIndex = 1
            updateSelection(selectedIndex)
        }
        textViewYear.setOnClickListener {
            selectedIndex = 2
            updateSelection(selectedIndex)
        }

        textViewSubscribe.setOnClickListener {
            // No else branch: the listeners above only ever set 0, 1 or 2, so one of these cases
            // always runs.
            when (selectedIndex) {
                0 -> {
                    subscribeItem(SUB_MONTH)
                }
                1 -> {
                    subscribeItem(SUB_SIX_MONTH)
                }
                2 -> {
                    subscribeItem(SUB_YEAR)
                }
            }
        }
    }

    /**
     * Highlights the tapped plan with its ring drawable and white text, resets the other two to no
     * background and black text, then shows that plan's title and price. The price comes from the
     * skuDetails entry at the same index. If that entry is missing, the get call throws after the
     * styling is already applied, and the catch only logs it, so the title is updated but the
     * price text keeps its earlier value.
     */
    private fun updateSelection(index: Int) {
        when (index) {
            0 -> {
                try {
                    textViewMonth.setBackgroundResource(R.drawable.drawable_ring_filled_1)
                    textViewSixMonth.setBackgroundResource(0)
                    textViewYear.setBackgroundResource(0)
                    textViewMonth.setTextColor(ContextCompat.getColor(activity, R.color.white))
                    textViewSixMonth.setTextColor(
                        ContextCompat.getColor(
                            activity,
                            R.color.black
                        )
                    )
                    textViewYear.setTextColor(ContextCompat.getColor(activity, R.color.black))
                    textViewTitle.text = "One month subscription"
                    textViewPrice.text = "${skuDetails.get(0).priceText}/Month"
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            1 -> {
                try {
                    textViewMonth.setBackgroundResource(0)
                    textViewSixMonth.setBackgroundResource(R.drawable.drawable_ring_filled_2)
                    textViewYear.setBackgroundResource(0)
                    textViewMonth.setTextColor(ContextCompat.getColor(activity, R.color.black))
                    textViewSixMonth.setTextColor(
                        ContextCompat.getColor(
                            activity,
                            R.color.white
                        )
                    )
                    textViewYear.setTextColor(ContextCompat.getColor(activity, R.color.black))
                    textViewTitle.text = "Six month subscription"
                    textViewPrice.text = "${skuDetails.get(1).priceText}/Six month"
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }
            2 -> {
                try {
                    textViewMonth.setBackgroundResource(0)
                    textViewSixMonth.setBackgroundResource(0)
                    textViewYear.setBackgroundResource(R.drawable.drawable_ring_filled_3)
                    textViewMonth.setTextColor(ContextCompat.getColor(activity, R.color.black))
                    textViewSixMonth.setTextColor(ContextCompat.getColor(activity, R.color.black))
                    textViewYear.setTextColor(ContextCompat.getColor(activity, R.color.white))
                    textViewTitle.text = "One year subscription"
                    textViewPrice.text = "${skuDetails.get(2).priceText}/Year"
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }
        }
    }

    /**
     * The toolbar's up arrow acts as Back; other items fall through to the base handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Creates the processor only when the store's billing service reports it is available.
     * initialize connects it, and the library then calls onBillingInitialized on this handler.
     */
    private fun initBilling() {
        try {
            isAvailable = BillingProcessor.isIabServiceAvailable(activity);
            if (isAvailable) {
                billingProcessor = BillingProcessor.newBillingProcessor(
                    activity,
                    BASE64KEY,
                    this@SubscriptionActivity
                )
                billingProcessor!!.initialize()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The processor gets first look at each result. Only results it does not claim reach the
     * superclass, and when no processor exists nothing is passed on.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (billingProcessor != null) {
            if (!billingProcessor!!.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onDestroy() {
        // Releases the billing connection before the activity is torn down.
        billingProcessor?.release()
        super.onDestroy()
    }

    /**
     * Refreshes owned purchases from the store first, so the isSubscribed checks below see current
     * state.
     */
    override fun onBillingInitialized() {
        try {
            billingProcessor!!.loadOwnedPurchasesFromGoogle()
            val subscriptionIds = ArrayList<String>()
            subscriptionIds.add(SUB_MONTH)
            subscriptionIds.add(SUB_SIX_MONTH)
            subscriptionIds.add(SUB_YEAR)
            // The ids are requested in month, six-month, year order, and the rest of the class
            // reads the result by those positions.
            skuDetails = billingProcessor!!.getSubscriptionListingDetails(subscriptionIds) as ArrayList<SkuDetails>
            var isPremium = false
            if (skuDetails.isNotEmpty()) {
                // If more than one plan is active, skuDetail ends up holding the last one found in
                // list order.
                for (i in 0 until skuDetails.size) {
                    if (billingProcessor!!.isSubscribed(skuDetails[i].productId)) {
                        isPremium = true
                        skuDetail = skuDetails[i]
                    }
                }
            }
            // Written in both cases, so a user who no longer has an active subscription has the
            // stored flag cleared.
            storeUserData.setBoolean(KEY_PREMIUM_PURCHASED, isPremium)

            if (isPremium) {
                layoutSegment.visibility = View.GONE
                layoutBeforePurchase.visibility = View.GONE
                layoutAfterPurchase.visibility = View.VISIBLE
                updateProUI()
            } else {
                layoutSegment.visibility = View.VISIBLE
                layoutBeforePurchase.visibility = View.VISIBLE
                layoutAfterPurchase.visibility = View.GONE
                // Non-subscribers always start on the one-month plan, whatever was selected
                // earlier.
                selectedIndex = 0
                updateSelection(0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Computes the expiry date from the purchase time of the active subscription plus its billing
     * period, and shows it along with the plan's name.
     */
    private fun updateProUI() {
        try {
            if (skuDetail != null) {
                val calendar = Calendar.getInstance()
                // Locale.ENGLISH keeps the month abbreviation in English whatever the device
                // language is.
                val dateFormat = SimpleDateFormat("dd MMM,yyyy", Locale.ENGLISH)
                val transactionDetails =
                    billingProcessor!!.getSubscriptionTransactionDetails(skuDetail!!.productId)
                calendar.time = transactionDetails.purchaseInfo.purchaseData.purchaseTime
                // Expiry date is the purchase time plus the period count (second character of the period)
                val totalMonths = skuDetail!!.subscriptionPeriod[1].toString()

                // The period string follows the ISO 8601 duration form, so the last letter picks
                // the unit. For example, a period of P6M reads '6' at index 1 and ends in M, so
                // six months are added.
                if (skuDetail!!.subscriptionPeriod.endsWith("m", true)) {
                    // Calendar is lenient by default, so a month past 11 rolls into the next year.
                    // For example, November (month 10) plus 6 gives 16, which resolves to May of
                    // the following year.
                    calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + totalMonths.toInt())
                } else if (skuDetail!!.subscriptionPeriod.endsWith("w", true)) {
                    calendar.set(
                        Calendar.WEEK_OF_YEAR,
                        calendar.get(Calendar.WEEK_OF_YEAR) + totalMonths.toInt()
                    )
                } else if (skuDetail!!.subscriptionPeriod.endsWith("d", true)) {
                    calendar.set(
                        Calendar.DAY_OF_MONTH,
                        calendar.get(Calendar.DAY_OF_MONTH) + totalMonths.toInt()
                    )
                } else if (skuDetail!!.subscriptionPeriod.endsWith("y", true)) {
                    // A period ending in any other letter leaves the calendar at the purchase
                    // time, so the purchase date itself is shown.
                    calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + totalMonths.toInt())
                }

                textViewExpireDate.text = dateFormat.format(calendar.time)
                // Product ids other than the three known ones leave the pack label unchanged.
                when (skuDetail!!.productId) {
                    SUB_MONTH -> {
                        textViewPack.text = "One month subscription"
                    }
                    SUB_SIX_MONTH -> {
                        textViewPack.text = "Six month subscription"
                    }
                    SUB_YEAR -> {
                        textViewPack.text = "One year subscription"
                    }
                }
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Notifies other receivers through the broadcast and saves the premium flag before looking up
     * the listing. Both happen even if that lookup returns null or anything later throws.
     */
    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        try {
            var intent = Intent()
            intent.action = ACTION_PREMIUM_PURCHASED
            sendBroadcast(intent)

            storeUserData.setBoolean(KEY_PREMIUM_PURCHASED, true)
            val subDetail = billingProcessor!!.getSubscriptionListingDetails(productId)
            if (subDetail != null) {
                skuDetail = subDetail
                // Reports the purchase with the listing's currency, and its price value passed as
                // a Double converted to a string.
                MyApplication.instance.purchaseEvent(
                    "Subscription",
                    productId,
                    subDetail.currency,
                    subDetail.priceValue.toDouble().toString()
                )
                updateProUI()
            }
            // The clear-task and new-task flags make MainActivity the only screen in a fresh task,
            // and finish closes this screen.
            startActivity(
                Intent(activity, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            finish()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
        // Each of the store's response codes shows a toast. Other codes show nothing, and the
        // error throwable is not displayed.
        when (errorCode) {
            Constants.BILLING_RESPONSE_RESULT_OK -> {
                try {
                    Toast.makeText(
                        activity,
                        "Success",
                        Toast.LENGTH_LONG
                    )
                        .show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // The user closing the purchase dialog arrives here as an error code too, so it gets
            // its own message.
            Constants.BILLING_RESPONSE_RESULT_USER_CANCELED -> {
                try {
                    Toast.makeText(
                        activity,
                        "Purchase cancel by User.",
                        Toast.LENGTH_LONG
                    )
                        .show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            Constants.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE -> {
                try {
                    Toast.makeText(
                        activity,
                        "Internet connection error.",
                        Toast.LENGTH_LONG
                    )
                        .show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            Constants.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE -> {
                try {
                    Toast.makeText(
                        activity,
                        "Billing API version is not supported for the type requested",
                        Toast.LENGTH_LONG
                    ).show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            Constants.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE -> {
                try {
                    Toast.makeText(
                        activity,
                        "Requested product is not available for purchase",
                        Toast.LENGTH_LONG
                    ).show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            Constants.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR -> {
                try {
                    Toast.makeText(
                        activity,
                        "Invalid arguments provided to the API",
                        Toast.LENGTH_LONG
                    )
                        .show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            Constants.BILLING_RESPONSE_RESULT_ERROR -> {
                try {
                    Toast.makeText(
                        activity,
                        "Fatal error",
                        Toast.LENGTH_LONG
                    )
                        .show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            Constants.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED -> {
                try {
                    Toast.makeText(
                        activity,
                        "Item already owned.",
                        Toast.LENGTH_LONG
                    )
                        .show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            Constants.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED -> {
                try {
                    Toast.makeText(
                        activity,
                        "Failure to consume since item is not owned",
                        Toast.LENGTH_LONG
                    )
                        .show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Restored purchase history needs no handling here, because onBillingInitialized already
     * reloads owned purchases.
     */
    override fun onPurchaseHistoryRestored() {}

    /**
     * Starts the store's subscription flow for the given id. When billing is unavailable or the
     * processor was never created, the tap does nothing.
     */
    fun subscribeItem(skuId: String) {
        try {
            // Copying the property into a local val lets the null check smart-cast it, which the
            // mutable property itself does not allow.
            val billingProcessor = billingProcessor
            if (isAvailable && billingProcessor != null) {
                billingProcessor.subscribe(activity, skuId)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
