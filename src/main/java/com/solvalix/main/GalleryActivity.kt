/*
 * Lets the user pick a local video from a three-column grid and returns its path to the caller.
 * onCreate subscribes to VideoUtil's video query and registers the subscription with the base
 * class, which disposes it in onDestroy. Each emitted list replaces videosList and rebuilds the
 * adapter. Tapping an item returns its path under the "path" extra with RESULT_OK. A loading error
 * shows a toast and finishes without setting a result, so the caller receives the default canceled
 * result.
 */
package com.solvalix.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.AdapterView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import com.solvalix.R
import com.solvalix.adapters.GalleryAdapter
import com.solvalix.model.LocalVideoModel
import com.solvalix.utils.DividerGridItemDecoration
import com.solvalix.utils.Utils
import com.solvalix.videotrim.VideoUtil
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_gallery.*

class GalleryActivity : BaseActivity() {

    private lateinit var galleryAdapter: GalleryAdapter
    // Shared with the adapter. Click positions index into it, so it must match what the grid
    // shows.
    private var videosList: ArrayList<LocalVideoModel> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Utils.setTheme(this)
        setContentView(R.layout.activity_gallery)

        VideoUtil.getLocalVideoFiles(activity).subscribe(object : Observer<ArrayList<LocalVideoModel>> {
            override fun onSubscribe(d: Disposable) {
                subscribe(d)
            }

            override fun onNext(localVideoModels: ArrayList<LocalVideoModel>) {
                // Replacing rather than appending keeps positions aligned with the newest list.
                videosList.clear()
                videosList.addAll(localVideoModels)
                setAdapter()
            }

            override fun onError(e: Throwable) {
                e.printStackTrace()
                Toast.makeText(activity, "Videos could not be loaded.", Toast.LENGTH_LONG).show()
                finish()
            }

            override fun onComplete() {
            }
        })
    }

    private fun setAdapter() {
        try {
            recyclerViewGallery.layoutManager = GridLayoutManager(activity, 3, GridLayoutManager.VERTICAL, false)
            recyclerViewGallery.setHasFixedSize(true)
            recyclerViewGallery.addItemDecoration(DividerGridItemDecoration(activity))
            galleryAdapter = GalleryAdapter(activity, videosList)
            recyclerViewGallery.adapter = galleryAdapter

            galleryAdapter.setOnItemClickListener(AdapterView.OnItemClickListener { _, _, position, _ ->
                val intent = Intent()
                // The adapter's position is used directly as an index into videosList.
                intent.putExtra("path", videosList[position].videoPath)
                setResult(Activity.RESULT_OK, intent)
                finish()

            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
