/*
 * RecyclerView adapter that lists the strings in stringsList, showing for each row a Glide
 * thumbnail and a 1-based number. Only the share icon in a row triggers the listener set through
 * setOnItemClickListener. The listener receives the bound position, so the caller can look up the
 * matching string in stringsList.
 */
package com.solvalix.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.solvalix.R

class TrimmedAdapter(
    var activity: Activity,
    var stringsList: ArrayList<String>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var onItemClickListener: AdapterView.OnItemClickListener? = null

    fun setOnItemClickListener(onItemClickListener: AdapterView.OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(LayoutInflater.from(activity).inflate(R.layout.adapter_item_trimmed, parent, false))
    }

    override fun getItemCount(): Int {
        return stringsList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        try {
            Glide.with(activity)
                .load(stringsList[position])
                .apply(RequestOptions().frame(4000))
                .into(holder.itemView.findViewById<AppCompatImageView>(R.id.imageViewTrimmed))
            // Numbers are position + 1, so the first row shows "1". The numbers on screen change
            // only when rows are bound again.
            holder.itemView.findViewById<AppCompatTextView>(R.id.textViewNumber).text = (position + 1).toString()

            // Tapping elsewhere in the row does nothing, because the handler is attached to the
            // share icon alone.
            holder.itemView.findViewById<AppCompatImageView>(R.id.imageViewShare).setOnClickListener { v ->
                if (onItemClickListener != null) {
                    // The view passed on is the share icon, with a null parent and
                    // RecyclerView.NO_ID as the id, since getItemId is not overridden.
                    onItemClickListener!!.onItemClick(null, v, position, getItemId(position))
                }
            }
        } catch (ex: Exception) {
            // Binding failures are only printed, and the row keeps whatever it showed before.
            ex.printStackTrace()
        }
    }

    private class ItemViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView)
}
