/*
 * Lets the user pick a target duration, choose one video from GalleryActivity, split it into
 * consecutive chunks of that length and share any chunk with a matching app. Control runs from a
 * button tap through checkPermissions and openGallery to onActivityResult, then trimVideoSetup
 * fills startsList and endsList, and trimVideo cuts the chunks one at a time, collecting output
 * paths in urisList for the list adapter. Premium state lives in storeUserData under
 * Utils.KEY_PREMIUM_PURCHASED. The billing callbacks write that flag and send
 * Utils.ACTION_PREMIUM_PURCHASED. The activity's own receiver then refreshes the menu item,
 * toolbar title and banner ad from the stored flag.
 */
package com.solvalix.main

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.SkuDetails
import com.anjlab.android.iab.v3.TransactionDetails
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.solvalix.MyApplication
import com.solvalix.R
import com.solvalix.adapters.TrimmedAdapter
import com.solvalix.utils.Utils
import com.solvalix.videotrim.ExtractVideoInfoUtil
import com.solvalix.videotrim.VideoUtil
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_main.*
import org.json.JSONObject

/**
 * Acts as the BillingProcessor.IBillingHandler, so the billing library reports initialization,
 * purchases and errors back through the overrides below.
 */
class MainActivity : BaseActivity(), BillingProcessor.IBillingHandler {

    /**
     * startsList and endsList are parallel lists of chunk bounds in milliseconds: entry i of each
     * describes chunk i, and both are rebuilt together for every new video.
     */
    private var startsList: ArrayList<Long> = ArrayList()
    private var endsList: ArrayList<Long> = ArrayList()
    /**
     * Chosen target, from 0 to 4; -1 means no choice yet. The same index selects the analytics
     * label in trimVideo and the share package in setAdapter.
     */
    var selectedIndex = -1
    /**
     * Chunk length in milliseconds, because setUpChunks compares it directly with a duration in
     * milliseconds.
     */
    var selectedCutDuration = 0
    private var mExtractVideoInfoUtil: ExtractVideoInfoUtil? = null
    var permissionsList: ArrayList<String> = ArrayList()
    /**
     * Set when the user is sent to the app settings screen after a denial, and cleared again in
     * onResume.
     */
    var askOnceAgain = false
    /**
     * Output paths of the trimmed chunks, in chunk order, so position n in the list is chunk n.
     */
    private var urisList: ArrayList<String> = ArrayList()
    private var trimmedAdapter: TrimmedAdapter? = null
    /**
     * Stays null until onCreateOptionsMenu stores it. That is why every menu update checks it
     * first.
     */
    var menu: Menu? = null
    var billingProcessor: BillingProcessor? = null
    /**
     * Result of the billing service availability check. purchaseItem refuses to start a purchase
     * while it is false.
     */
    var isAvailable = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.setTheme(this)
        setContentView(R.layout.activity_main)
        // Ads are initialized only for non-premium users, matching loadBannerAd, which hides the
        // banner for premium users.
        if (!storeUserData.getBoolean(Utils.KEY_PREMIUM_PURCHASED)) {
            MobileAds.initialize(activity, OnInitializationCompleteListener { })
        }
        setSupportActionBar(toolBarMain)
        // The title gets a " Pro" suffix only while the stored premium flag is true. The broadcast
        // receiver repeats the same rule when the flag changes.
        supportActionBar!!.title =
            if (storeUserData.getBoolean(Utils.KEY_PREMIUM_PURCHASED)) getString(R.string.app_name) + " Pro" else getString(
                R.string.app_name
            )
        // The receiver is registered here and unregistered in onDestroy, so both calls must stay
        // paired across the activity's lifetime.
        val intentFilter = IntentFilter()
        intentFilter.addAction(Utils.ACTION_PREMIUM_PURCHASED)
        registerReceiver(broadcastReceiver, intentFilter)
        buttonInstagramVideo.setOnClickListener {
            setSelection(2)
            // The Instagram button does not set a duration directly. It opens a two-choice dialog,
            // and the tapped choice sets selectedIndex to 0 or 1 together with its duration.
            val alertDialog =
                AlertDialog.Builder(activity, R.style.MaterialThemeDialog)
            // lateinit lets the item listener dismiss the dialog even though the dialog is only
            // built after the listener is declared.
            lateinit var dialog: AlertDialog
            alertDialog.setSingleChoiceItems(
                arrayOf("Video", "Story"), -1
            ) { _, which ->
                selectedCutDuration = if (which == 0) {
                    selectedIndex = 0
                    Utils.INSTAGRAM_VIDEO
                } else {
                    selectedIndex = 1
                    Utils.INSTAGRAM_STORY
                }
                // Passing false means the gallery opens straight away if storage permission is
                // already granted. 99 is the request code that onRequestPermissionsResult checks
                // before it opens the gallery.
                checkPermissions(false, 99)
                dialog.dismiss()
            }
            dialog = alertDialog.create()
            dialog.show()
        }
        // Each direct button sets the highlighted button, the selectedIndex and the chunk length
        // together, then runs the same permission-and-gallery path.
        buttonWhatsappVideo.setOnClickListener {
            setSelection(1)
            selectedIndex = 2
            selectedCutDuration = Utils.WHATSAPP_VIDEO
            checkPermissions(false, 99)
        }
        buttonTwitterVideo.setOnClickListener {
            setSelection(0)
            selectedIndex = 3
            selectedCutDuration = Utils.TWITTER_VIDEO
            checkPermissions(false, 99)
        }
        buttonSnapVideo.setOnClickListener {
            setSelection(3)
            selectedIndex = 4
            selectedCutDuration = Utils.SNAP_VIDEO
            checkPermissions(false, 99)
        }
        // Billing starts only for non-premium users, so a premium user never re-checks
        // subscriptions here and billingProcessor stays null.
        if (!storeUserData
                .getBoolean(Utils.KEY_PREMIUM_PURCHASED)
        ) initBilling()
        textViewSubscribe.setOnClickListener { startActivity(Intent(activity, SubscriptionActivity::class.java)) }
        // Tapping the free-trial text only hides the premium banner. It changes no stored state.
        textViewFreeTrail.setOnClickListener { layoutPremium.visibility = View.GONE }
        try {
            loadBannerAd()
            // This covers a menu that already exists. Otherwise onCreateOptionsMenu applies the
            // same visibility rule when the menu is created.
            if (menu != null) {
                val item = menu!!.findItem(R.id.action_remove_ads)
                item.isVisible = !storeUserData.getBoolean(Utils.KEY_PREMIUM_PURCHASED)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows and loads the banner when premium is off, or destroys and hides it when premium is on.
     * The broadcast receiver calls it again, so the banner follows a change in the flag.
     */
    private fun loadBannerAd() {
        try {
            if (!storeUserData
                    .getBoolean(Utils.KEY_PREMIUM_PURCHASED)
            ) {
                if (adView != null) {
                    adView.visibility = View.VISIBLE
                    val adRequest: AdRequest = AdRequest.Builder().build()
                    adView.loadAd(adRequest)
                }
            } else {
                if (adView != null) {
                    adView.destroy()
                    adView.visibility = View.GONE
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        // The menu is kept so that the broadcast receiver can later toggle the remove-ads item.
        this.menu = menu
        val item = menu!!.findItem(R.id.action_remove_ads)
        item.isVisible = !storeUserData.getBoolean(Utils.KEY_PREMIUM_PURCHASED)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Only the button whose index equals i ends up selected: 0 is buttonTwitterVideo, 1
     * buttonWhatsappVideo, 2 buttonInstagramVideo and 3 buttonSnapVideo. These indices differ from
     * selectedIndex.
     */
    internal fun setSelection(i: Int) {
        try {
            buttonTwitterVideo.isSelected = i == 0
            buttonWhatsappVideo.isSelected = i == 1
            buttonInstagramVideo.isSelected = i == 2
            buttonSnapVideo.isSelected = i == 3
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_about -> {
                val intent = Intent(activity, AboutActivity::class.java)
                startActivity(intent)
            }
            // Starts a purchase of Utils.SKU_REMOVE_AD. The result comes back through
            // onProductPurchased, or through onActivityResult for the billing flow.
            R.id.action_remove_ads -> {
                purchaseItem(Utils.SKU_REMOVE_AD)
            }
        }
        // Both handled items still fall through to the superclass, so the method never reports
        // consumption itself.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Creates the processor only when the billing service is present. initialize() leads to
     * onBillingInitialized through the handler passed as this.
     */
    private fun initBilling() {
        try {
            isAvailable = BillingProcessor.isIabServiceAvailable(activity)
            if (isAvailable) {
                billingProcessor =
                    BillingProcessor.newBillingProcessor(
                        activity,
                        Utils.BASE64KEY,
                        this
                    )
                billingProcessor!!.initialize()
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Rebuilds the premium flag from scratch each time: it syncs owned purchases, then checks the
     * three subscription SKUs.
     */
    override fun onBillingInitialized() {
        try {
            if (billingProcessor == null) return
            // Refreshes the local purchase cache from the billing service before any isSubscribed
            // check reads it.
            billingProcessor!!.loadOwnedPurchasesFromGoogle()
            val skuArrayList: java.util.ArrayList<String> = java.util.ArrayList<String>()
            skuArrayList.add(Utils.SUB_MONTH)
            skuArrayList.add(Utils.SUB_SIX_MONTH)
            skuArrayList.add(Utils.SUB_YEAR)
            // Stays false unless at least one listed subscription is active. An active
            // subscription therefore sets premium to true, and none sets it to false.
            var isShow = false
            val skuDetailsList =
                billingProcessor!!.getSubscriptionListingDetails(skuArrayList) as ArrayList<SkuDetails>
            for (skuDetails in skuDetailsList) {
                if (billingProcessor!!.isSubscribed(skuDetails.productId)) {
                    isShow = true
                }
            }
            // The broadcast goes out whether the flag became true or false, so the receiver also
            // refreshes the UI when premium is lost.
            storeUserData.setBoolean(Utils.KEY_PREMIUM_PURCHASED, isShow)
            val intent = Intent()
            intent.action = Utils.ACTION_PREMIUM_PURCHASED
            sendBroadcast(intent)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Any completed purchase turns premium on, whatever productId was bought. Details are then
     * used only for the purchase event.
     */
    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        try {
            // The receiver reads the flag from storeUserData rather than from the intent. It
            // depends on the setBoolean call below having run by the time it handles the
            // broadcast.
            val intent = Intent()
            intent.action = Utils.ACTION_PREMIUM_PURCHASED
            sendBroadcast(intent)
            storeUserData.setBoolean(Utils.KEY_PREMIUM_PURCHASED, true)
            // The event needs price and currency. It is skipped when the listing details cannot be
            // loaded.
            if (billingProcessor != null) {
                val skuDetails = billingProcessor!!.getPurchaseListingDetails(productId)
                if (skuDetails != null) {
                    MyApplication.instance.purchaseEvent(
                        "Remove Ads",
                        productId,
                        skuDetails.currency,
                        skuDetails.priceValue.toDouble().toString()
                    )
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        // permissionsList is emptied on every resume and filled nowhere in this class.
        permissionsList.clear()
        if (askOnceAgain) {
            askOnceAgain = false
        }
    }

    /**
     * Not cancelable, so the only way out is the positive button, whose listener then runs.
     */
    private fun showCustomDialog(
        message: String,
        onClickListener: DialogInterface.OnClickListener
    ) {
        AlertDialog.Builder(activity).setMessage(message).setPositiveButton("Ok", onClickListener)
            .setCancelable(false).create().show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // One denial is enough to show the settings dialog instead of opening the gallery.
        var isDenied = false
        for (i in permissions.indices) {
            // grantResults is parallel to permissions. An empty array is a cancelled request, which
            // neither shows the dialog nor opens the gallery.
            when (grantResults[i]) {
                PackageManager.PERMISSION_GRANTED -> Log.d(
                    "Permissions",
                    "Permission Granted: " + permissions[i]
                )
                PackageManager.PERMISSION_DENIED -> {
                    Log.d("Permissions", "Permission Denied: " + permissions[i])
                    isDenied = true
                }
            }
        }
        when {
            // A denial takes priority: the user is offered the app's settings page and the gallery
            // is not opened, even for request code 99.
            isDenied -> {
                showCustomDialog("You need to allow access to some permissions.",
                    { _, _ ->
                        val intent = Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", packageName, null)
                        )
                        // Opens the system details page for this package so the user can grant
                        // storage access by hand.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        askOnceAgain = true
                    })
            }
            // Only request code 99 leads to the gallery. Other codes are logged but otherwise
            // ignored.
            requestCode == 99 && grantResults.isNotEmpty() -> {
                openGallery()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Only WRITE_EXTERNAL_STORAGE is checked. action is used as the request code, so the result
     * callback can tell which flow asked.
     */
    internal fun checkPermissions(isShowingPopup: Boolean, action: Int) {
        val missingPermissions = ArrayList<String>()
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // If the permission is missing, a request is made and the gallery waits for
        // onRequestPermissionsResult. If it is already granted, the gallery opens at once, unless
        // isShowingPopup is true.
        when {
            missingPermissions.isNotEmpty() -> {
                ActivityCompat.requestPermissions(
                    activity,
                    missingPermissions.toTypedArray(),
                    action
                )
            }
            !isShowingPopup -> {
                openGallery()
            }
        }
    }

    /**
     * Request code 111 is how onActivityResult tells the gallery result apart from billing
     * results.
     */
    private fun openGallery() {
        try {
            val intent = Intent(activity, GalleryActivity::class.java)
            // The picker is limited to one image and one video, and it is told which result code
            // to return on success.
            intent.putExtra("IMAGES_LIMIT", 1)
            intent.putExtra("VIDEOS_LIMIT", 1)
            intent.putExtra("REQUEST_RESULT_CODE", RESULT_OK)
            startActivityForResult(intent, 111)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Gallery result: only RESULT_OK with a non-empty "path" extra starts trimming. The
            // progress indicator shown here is dismissed by whichever trimming step ends the
            // chain.
            111 -> {
                super.onActivityResult(requestCode, resultCode, data)
                when (resultCode) {
                    RESULT_OK -> {
                        if (data == null) {
                            Log.i("data", "null")
                            return
                        }
                        val path = data.getStringExtra("path")
                        Log.d("TestData", "FilePath : $path")
                        if (path != null && path.isNotEmpty()) {
                            showProgress(activity)
                            trimVideoSetup(path)
                        }
                    }
                }
            }
            else -> {
                // Any other request code goes first to the billing processor. The superclass gets
                // the result only when billing does not claim it.
                if (billingProcessor != null) if (!billingProcessor!!.handleActivityResult(
                        requestCode,
                        resultCode,
                        data
                    )
                ) super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * Reacts only to Utils.ACTION_PREMIUM_PURCHASED and re-reads the stored flag to update the
     * menu item, toolbar title and banner in one pass.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            try {
                if (intent != null) {
                    if (intent.action == Utils.ACTION_PREMIUM_PURCHASED) {
                        if (menu != null) {
                            val item = menu!!.findItem(R.id.action_remove_ads)
                            item.isVisible =
                                !storeUserData.getBoolean(Utils.KEY_PREMIUM_PURCHASED)
                        }
                        if (supportActionBar != null) {
                            supportActionBar!!.title =
                                if (storeUserData.getBoolean(Utils.KEY_PREMIUM_PURCHASED)) getString(
                                    R.string.app_name
                                ) + " Pro" else getString(R.string.app_name)
                        }
                        loadBannerAd()
                    }
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onDestroy() {
        if (billingProcessor != null) {
            billingProcessor!!.release()
        }
        // This matches the registerReceiver call in onCreate.
        unregisterReceiver(broadcastReceiver)
        // For premium users loadBannerAd has already destroyed the banner, so it is destroyed here
        // only in the non-premium case.
        if (!storeUserData.getBoolean(Utils.KEY_PREMIUM_PURCHASED)) {
            if (adView != null) {
                adView.destroy()
            }
        }
        super.onDestroy()
    }

    /**
     * Restored purchase history and billing errors get no handling. Premium state changes only
     * through onBillingInitialized and onProductPurchased.
     */
    override fun onPurchaseHistoryRestored() {}

    override fun onBillingError(errorCode: Int, error: Throwable?) {}

    /**
     * Resets the chunk lists and outputs, reads the video length in milliseconds, rounds it to
     * whole seconds and back, builds the chunks, then starts cutting from chunk 0.
     */
    private fun trimVideoSetup(videoPath: String) {
        var videoLength: Double
        videoLength = try {
            urisList.clear()
            startsList.clear()
            endsList.clear()
            mExtractVideoInfoUtil = ExtractVideoInfoUtil(videoPath)
            // If the length cannot be read, the progress indicator is dismissed and nothing is
            // trimmed.
            mExtractVideoInfoUtil!!.videoLength.toLong().toDouble()
        } catch (e: java.lang.Exception) {
            dismissProgress()
            e.printStackTrace()
            return
        }
        // Rounding is HALF_UP on seconds. For example, 95499 ms becomes 95.499 s, then 95, then
        // 95000 ms, while 95500 ms becomes 96000 ms.
        videoLength /= 1000.0
        try {
            setUpChunks(
                BigDecimal(videoLength).setScale(
                    0, RoundingMode.HALF_UP
                ).toInt() * 1000L
            )
            // Only chunk 0 is started here. Each later chunk is started from the previous chunk's
            // onNext, so the cuts run one after another.
            trimVideo(videoPath, 0)
        } catch (e: Exception) {
            dismissProgress()
            e.printStackTrace()
        }
    }

    // Splits the total duration (ms) into consecutive chunks of selectedCutDuration ms
    private fun setUpChunks(mDuration: Long) {
        Log.i("mCutDuration", "" + selectedCutDuration)
        Log.i("mDuration", "" + mDuration)
        // Example: with mDuration 95000 and selectedCutDuration 30000, parts is ceil(3.17) = 4.
        // The starts are 0, 30000, 60000 and 90000, and the ends are 30000, 60000, 90000 and
        // 95000.
        val parts = kotlin.math.ceil(mDuration / selectedCutDuration.toDouble())
        var pos: Long = 0
        var i = 1
        while (i <= parts) {
            startsList.add(pos)
            Log.i("TAG", "start: $pos")
            // Only the last chunk can be shorter than selectedCutDuration. Its end is clamped to
            // mDuration instead of running past the video.
            if (mDuration - pos < selectedCutDuration) {
                endsList.add(mDuration)
                Log.i("TAG", "end: $mDuration")
            } else {
                endsList.add(pos + selectedCutDuration)
                Log.i("TAG", "end: " + (pos + selectedCutDuration))
            }
            pos += selectedCutDuration
            i++
        }
    }

    /**
     * Cuts chunk index from startsList[index] to endsList[index], converted to seconds, into a
     * path with the prefix "trimmedVideo_" + index + "_". Each success appends the output to
     * urisList and starts index + 1.
     */
    @SuppressLint("CheckResult")
    fun trimVideo(videoPath: String, index: Int) {
        try {
            VideoUtil.cutVideo(
                videoPath, VideoUtil.getTrimmedVideoPath(
                    activity, getString(
                        R.string.app_name
                    ), "trimmedVideo_" + index + "_"
                ), startsList[index].toDouble() / 1000.0, endsList[index].toDouble() / 1000.0
            ).subscribe(object : Observer<String> {

                // The Disposable is handed to the inherited subscribe method.
                override fun onSubscribe(d: Disposable) {
                    subscribe(d)
                }

                override fun onNext(outputPath: String) {
                    try {
                        urisList.add(outputPath)
                        // Recursion stops after the last chunk. Only then are the progress
                        // indicator dismissed, the list filled and the analytics event sent, so
                        // urisList holds every output by that time.
                        if (index + 1 < startsList.size) {
                            trimVideo(videoPath, index + 1)
                        } else {
                            dismissProgress()
                            Toast.makeText(activity, "Video Trimming completed.", Toast.LENGTH_SHORT).show()
                            setAdapter()
                            // The event label comes from selectedIndex. An unexpected index sends
                            // an empty label.
                            MyApplication.instance
                                .splitOptionEvent(
                                    when (selectedIndex) {
                                        0 -> "Instagram Video"
                                        1 -> "Instagram Story"
                                        2 -> "Whatsapp Video"
                                        3 -> "Twitter Video"
                                        4 -> "SnapChat Video"
                                        else -> ""
                                    }
                                )
                        }
                    } catch (e: Exception) {
                        dismissProgress()
                        e.printStackTrace()
                    }
                }

                // Any failed cut stops the whole chain. Chunks already in urisList are not shown,
                // because setAdapter runs only after the last chunk.
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    dismissProgress()
                    Toast.makeText(activity, "Video Trimming error.", Toast.LENGTH_SHORT).show()
                }

                override fun onComplete() {}
            })
        } catch (ex: Exception) {
            dismissProgress()
            ex.printStackTrace()
        }
    }

    /**
     * Builds a fresh adapter over urisList each time trimming finishes, replacing any earlier
     * list.
     */
    private fun setAdapter() {
        try {
            trimmedAdapter = TrimmedAdapter(activity, urisList)
            recyclerViewTrimmed.layoutManager = LinearLayoutManager(activity)
            recyclerViewTrimmed.setHasFixedSize(true)
            recyclerViewTrimmed.adapter = trimmedAdapter
            trimmedAdapter!!.setOnItemClickListener(object : AdapterView.OnItemClickListener {

                override fun onItemClick(
                    adapterView: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Indices 0 and 1 share the same package. Any other index, including -1, maps
                    // to null, and then a tap does nothing.
                    val myPackage: String? = when (selectedIndex) {
                        0 -> "com.instagram.android"
                        1 -> "com.instagram.android"
                        2 -> "com.whatsapp"
                        3 -> "com.twitter.android"
                        4 -> "com.snapchat.android"
                        else -> null
                    }
                    if (myPackage != null) {
                        try {
                            val share = Intent()
                            share.action = Intent.ACTION_SEND
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            share.setPackage(myPackage)
                            share.putExtra(
                                Intent.EXTRA_STREAM, Uri.fromFile(File(urisList[position]))
                            )
                            share.type = "video/*"
                            startActivity(share)
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                            Toast.makeText(activity, "App not installed", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Does nothing unless billing was both created and reported available. Premium users therefore
     * cannot start a purchase from here, since initBilling was skipped.
     */
    private fun purchaseItem(sku: String) {
        try {
            if (billingProcessor != null) {
                if (isAvailable) {
                    billingProcessor!!.purchase(activity, sku)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Premium users just get the banner hidden. Otherwise the code reads, or creates, a
     * config.json under a VideoSplitter folder in external storage.
     */
    private fun prepareDateTrack() {
        try {
            if (storeUserData.getBoolean(Utils.KEY_PREMIUM_PURCHASED)) {
                layoutPremium.visibility = View.GONE
                return
            }
            val rootFile = File(
                Environment.getExternalStorageDirectory(), "VideoSplitter"
            )
            if (!rootFile.exists()) {
                rootFile.mkdirs()
                rootFile.mkdir()
                rootFile.exists()
            } else {
                rootFile.exists()
            }
            val jsonFile = File(rootFile, "config.json")
            if (jsonFile.exists()) {
                readJson(jsonFile)
            } else {
                // The first run records a window from now to fourteen days later, in epoch
                // milliseconds.
                jsonFile.createNewFile()
                val storedDate = Calendar.getInstance()
                val jsonObject = JSONObject()
                jsonObject.put("start", storedDate.timeInMillis)
                // Calendar is lenient by default, so adding 14 to, say, day 25 rolls over into the
                // next month instead of failing.
                storedDate[Calendar.DAY_OF_MONTH] = storedDate[Calendar.DAY_OF_MONTH] + 14
                jsonObject.put("end", storedDate.timeInMillis)
                jsonFile.writeText(jsonObject.toString())
                layoutPremium.visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Parses the "start" and "end" epoch-millisecond values written by prepareDateTrack and
     * compares the current time against that window.
     */
    private fun readJson(jsonFile: File) {
        try {
            // use() closes the reader even if reading throws. A read or parse failure is caught
            // below and leaves the banner as it was.
            val jsonArrayText: String =
                jsonFile.inputStream().bufferedReader().use { it.readText() }
            val jsonObject = JSONObject(jsonArrayText)
            val currentCalendar = Calendar.getInstance()
            val storedCalendar = Calendar.getInstance()
            val startCalendar = Calendar.getInstance()
            startCalendar.timeInMillis = jsonObject.getLong("start")
            storedCalendar.timeInMillis = jsonObject.getLong("end")
            if (currentCalendar.time.before(startCalendar.time) || currentCalendar.time.after(
                    storedCalendar.time
                )
            ) {
                layoutPremium.visibility = View.GONE
            } else {
                layoutPremium.visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
