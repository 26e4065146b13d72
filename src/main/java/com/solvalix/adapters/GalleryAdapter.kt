/*
 * RecyclerView adapter that shows one thumbnail per LocalVideoModel in videosList, loading a frame
 * from each videoPath with Glide. A listener set through setOnItemClickListener is called when a
 * whole row is tapped, and without one taps do nothing. The list is kept by reference, so callers
 * that change it must notify the adapter themselves.
 */
package com.solvalix.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.solvalix.R
import com.solvalix.model.LocalVideoModel

class GalleryAdapter(
    var activity: Activity,
    var videosList: ArrayList<LocalVideoModel>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var onItemClickListener: AdapterView.OnItemClickListener? = null

    fun setOnItemClickListener(onItemClickListener: AdapterView.OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(LayoutInflater.from(activity).inflate(R.layout.adapter_item_gallery, parent, false))
    }

    override fun getItemCount(): Int {
        return videosList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        try {
            Glide.with(activity)
                .load(videosList[position].videoPath)
                .apply(RequestOptions().frame(4000))
                .into(holder.itemView.findViewById<AppCompatImageView>(R.id.imageViewGallery))
            holder.itemView.setOnClickListener { v ->
                if (onItemClickListener != null) {
                    // The listener gets a null parent, the tapped row view, the bound position,
                    // and getItemId, which is RecyclerView.NO_ID because this adapter does not
                    // override it.
                    onItemClickListener!!.onItemClick(null, v, position, getItemId(position))
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private class ItemViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView)
}
