/*
 * Checks that GalleryActivity lists the videos a MediaStore query returns and hands the tapped
 * one's path back to its caller. A stub content provider registered under the media authority
 * answers every query with two fixed rows, so no real storage is needed. The test idles the main
 * looper until the grid has an adapter. It then lays the grid out by hand so that its rows exist
 * as child views that can be counted and clicked.
 */
package com.solvalix.main

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import com.solvalix.idleUntil
import kotlinx.android.synthetic.main.activity_gallery.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GalleryActivityTest {

    /** The device's MediaStore, holding two videos, newest first. */
    class Media : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores the URI, projection, selection and sort order: any query gets a new cursor with
         * only the DATA column and these two rows in this order.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
            MatrixCursor(arrayOf(MediaStore.Video.Media.DATA)).apply {
                addRow(arrayOf("/videos/new.mp4"))
                addRow(arrayOf("/videos/old.mp4"))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun listsTheVideosAndReturnsTheTappedOnesPath() {
        // MediaStore's content URIs use the authority media, so registering the stub under it
        // before the activity starts routes the activity's query here.
        Robolectric.setupContentProvider(Media::class.java, "media")
        val activity = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        val grid = activity.recyclerViewGallery
        idleUntil { grid.adapter != null }
        // Measuring and laying out the grid within 900 by 900 pixels makes it create the child
        // views that childCount counts and the click below needs.
        grid.measure(0, 0)
        grid.layout(0, 0, 900, 900)
        assertEquals(2, grid.childCount)

        // Position 1 is the second row, the older video, so the returned path shows that the tap
        // is mapped by adapter position and not always to the first item.
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("/videos/old.mp4", shadowOf(activity).resultIntent.getStringExtra("path"))
        assertEquals(true, activity.isFinishing)
    }
}
