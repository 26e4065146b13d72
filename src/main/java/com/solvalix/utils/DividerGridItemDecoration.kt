/*
 * Loads the theme's divider drawable once and paints it for every visible child at each draw pass,
 * with no per-item state.
 */
package com.solvalix.utils

import android.content.Context
import android.graphics.Canvas
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws the theme's list divider below and to the right of each grid cell.
 */
class DividerGridItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

    /**
     * Reads the listDivider attribute from the context's theme and recycles the typed array at
     * once; divider is null when the theme sets none, and then onDraw draws nothing.
     */
    private val divider = context.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider)).run {
        val drawable = getDrawable(0)
        recycle()
        drawable
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val divider = divider ?: return
        // A drawable with no intrinsic height reports -1 or 0, so the thickness is kept at 1 pixel
        // or more.
        val size = divider.intrinsicHeight.coerceAtLeast(1)
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // The bottom strip runs size past the right edge so it also covers the corner where
            // the two strips meet.
            divider.setBounds(child.left, child.bottom, child.right + size, child.bottom + size)
            divider.draw(c)
            divider.setBounds(child.right, child.top, child.right + size, child.bottom)
            divider.draw(c)
        }
    }
}
