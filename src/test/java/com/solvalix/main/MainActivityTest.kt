/*
 * Drives MainActivity under Robolectric along its main path: choosing a part length preset,
 * getting the storage permission, picking a video from GalleryActivity, splitting it into parts
 * and sharing one part. Other tests cover the denied permission dialog, a picked file that is not
 * a video, the about menu, the premium offer and a completed purchase. Most steps are started by
 * clicks and checked through the activity's shadow, which records started intents, results and
 * permission requests. Waits on work that ends later use idleUntil.
 */
package com.solvalix.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.solvalix.MyApplication
import com.solvalix.R
import com.solvalix.idleUntil
import com.solvalix.utils.Utils
import com.solvalix.videotrim.ExtractVideoInfoUtil
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Resolves the bundled resource video.mp4 to a file path on disk; pickVideo hands this path to
     * the activity as the gallery's result.
     */
    private val video = File(javaClass.getResource("/video.mp4")!!.toURI()).path

    private fun start(grantStorage: Boolean = false): MainActivity {
        // The permission is granted on the application before the activity is built, so choosing a
        // preset goes on to open the gallery instead of asking.
        if (grantStorage) {
            shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun startsWithTitlePresetsOfferBannerAndMenu() {
        val activity = start()
        assertTrue(activity.application is MyApplication)
        assertEquals("Video Splitter", activity.supportActionBar!!.title)
        listOf(activity.buttonInstagramVideo, activity.buttonWhatsappVideo, activity.buttonTwitterVideo, activity.buttonSnapVideo)
            .forEach { assertEquals(View.VISIBLE, it.visibility) }
        assertEquals(View.VISIBLE, activity.layoutPremium.visibility)
        assertEquals(View.VISIBLE, activity.adView.visibility)
        // An absent adapter counts as zero items, because the list can have no adapter at all
        // until a video has been split.
        assertEquals(0, activity.recyclerViewTrimmed.adapter?.itemCount ?: 0)
        assertTrue(activity.menu!!.findItem(R.id.action_about).isVisible)
        assertTrue(activity.menu!!.findItem(R.id.action_remove_ads).isVisible)
    }

    @Test
    fun presetSelectsItsButtonAloneSetsPartLengthAndAsksForStorage() {
        val activity = start()
        activity.buttonInstagramVideo.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The Instagram button opens a list dialog with two entries; clicking the entry at
        // position 1 sets the part length to INSTAGRAM_STORY, 15000 ms.
        assertEquals(2, dialog.listView.adapter.count)
        dialog.listView.performItemClick(null, 1, 1)
        assertEquals(Utils.INSTAGRAM_STORY, activity.selectedCutDuration)
        assertTrue(activity.buttonInstagramVideo.isSelected)

        // The Snap preset sets its length with no dialog choice and clears the Instagram button's
        // selection, so only one preset is selected at a time.
        activity.buttonSnapVideo.performClick()
        assertEquals(Utils.SNAP_VIDEO, activity.selectedCutDuration)
        assertTrue(activity.buttonSnapVideo.isSelected)
        assertFalse(activity.buttonInstagramVideo.isSelected)
        // Without the permission, choosing a preset requests WRITE_EXTERNAL_STORAGE rather than
        // opening the gallery.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
    }

    @Test
    fun grantedStorageOpensTheGallery() {
        val activity = start(grantStorage = true)
        activity.buttonWhatsappVideo.performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(GalleryActivity::class.java.name, started.intent.component!!.className)
        // The gallery is started for a result with this request code; pickVideo answers that
        // request with the chosen path as the path extra.
        assertEquals(111, started.requestCode)
    }

    @Test
    fun deniedStorageShowsDialogWhoseOkOpensAppSettings() {
        val activity = start()
        // The callback is called directly with a denial, so no system permission prompt is
        // involved.
        activity.onRequestPermissionsResult(
            99, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("You need to allow access to some permissions.", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs pending main looper tasks so that the button's click has been handled before the
        // started intent is read.
        ShadowLooper.idleMainLooper()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.fromParts("package", activity.packageName, null), settings.data)
    }

    /**
     * Picks the 15 second story preset, then answers the gallery request as if the user had chosen
     * path; the storage permission must already be granted so that the gallery request exists.
     */
    private fun pickVideo(activity: MainActivity, path: String) {
        activity.buttonInstagramVideo.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val gallery = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().putExtra("path", path))
    }

    @Test
    fun splitsThePickedVideoIntoPartsAndSharesOne() {
        val activity = start(grantStorage = true)
        pickVideo(activity, video)
        // Splitting ends with a toast, so the test waits for any toast, for up to idleUntil's 30
        // seconds, before checking its text.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Video Trimming completed.", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.progressDialog!!.isShowing)

        val list = activity.recyclerViewTrimmed
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        // Three parts of at most 15 seconds come from the test video: two full parts and a last
        // one of about 10 seconds, so the video runs about 40 seconds.
        assertEquals(3, list.adapter!!.itemCount)
        val rows = (0..2).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        // Rows number the parts from 1, while the saved file names count from 0, so row 2 shares
        // the file whose name starts trimmedVideo_1_.
        assertEquals(listOf("1", "2", "3"), rows.map { it.findViewById<TextView>(R.id.textViewNumber)!!.text.toString() })

        rows[1].findViewById<View>(R.id.imageViewShare)!!.performClick()
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("video/*", share.type)
        // The share intent is aimed at the Instagram app's package, which matches the chosen
        // preset.
        assertEquals("com.instagram.android", share.`package`)
        val parts = File(android.os.Environment.getExternalStorageDirectory(), "Video Splitter").listFiles()!!
        val second = parts.single { it.name.startsWith("trimmedVideo_1_") }
        assertEquals(Uri.fromFile(second), share.getParcelableExtra(Intent.EXTRA_STREAM))

        val lengths = listOf("0", "1", "2").map { index ->
            ExtractVideoInfoUtil(parts.single { it.name.startsWith("trimmedVideo_${index}_") }.path).videoLength.toLong()
        }
        // Each part's length, read back from its MP4 header, must lie within 300 ms of 15000,
        // 15000 and 10000, which allows for cut points that miss the exact 15 second marks.
        listOf(15000L, 15000L, 10000L).zip(lengths).forEach { (expected, actual) ->
            assertTrue("$actual ms", Math.abs(expected - actual) < 300)
        }

        // With activity checking on, starting an intent that no installed app handles throws, so
        // sharing to the absent Instagram app shows this toast instead.
        shadowOf(activity.application).checkActivities(true)
        rows[0].findViewById<View>(R.id.imageViewShare)!!.performClick()
        assertEquals("App not installed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFileThatIsNoVideoLeavesTheListEmpty() {
        val activity = start(grantStorage = true)
        // A text file is passed as the picked video; the split must fail without leaving the
        // progress dialog open or setting a list adapter.
        val text = File.createTempFile("notes", ".txt").apply { writeText("not a video") }
        pickVideo(activity, text.path)
        assertFalse(activity.progressDialog!!.isShowing)
        assertNull(activity.recyclerViewTrimmed.adapter)
    }

    @Test
    fun menuAboutOpensAboutScreen() {
        val activity = start()
        shadowOf(activity).clickMenuItem(R.id.action_about)
        assertEquals(AboutActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun offerSubscribeOpensSubscriptionAndFreeTrialHidesTheOffer() {
        val activity = start()
        activity.textViewSubscribe.performClick()
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The subscribe link only opens SubscriptionActivity, while the free trial link hides the
        // whole premium offer layout.
        activity.textViewFreeTrail.performClick()
        assertEquals(View.GONE, activity.layoutPremium.visibility)
    }

    @Test
    fun purchaseMakesTitleProAndHidesRemoveAdsAndBanner() {
        val activity = start()
        // Calls the billing callback directly as if the remove-ads product had been bought, with
        // null details, then waits for the title to change instead of checking right after the
        // call.
        activity.onProductPurchased(Utils.SKU_REMOVE_AD, null)
        idleUntil { activity.supportActionBar!!.title == "Video Splitter Pro" }
        assertFalse(activity.menu!!.findItem(R.id.action_remove_ads).isVisible)
        assertEquals(View.GONE, activity.adView.visibility)
    }
}
