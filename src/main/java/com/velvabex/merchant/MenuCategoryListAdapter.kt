/*
 * Shows category strings as rows in a RecyclerView and marks one row as selected. A tap stores the
 * row's position in selectedPosition. The setter then rebinds every row, and onBindViewHolder
 * paints the chosen row red and every other row black.
 */
package com.velvabex.merchant

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class MenuCategoryListAdapter(
    private val context: Context, private val menuCategoryList: List<String>
) : RecyclerView.Adapter<MenuCategoryListAdapter.ViewHolder>() {
    /**
     * NO_POSITION is never equal to a bound position, so no row is highlighted before the first
     * tap. Each assignment triggers a full rebind so the previously chosen row is repainted black.
     */
    var selectedPosition = RecyclerView.NO_POSITION
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.widget_menu_category_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = menuCategoryList[position]
        holder.textView.text = item

        if (position == selectedPosition) {
            holder.itemView.setBackgroundColor(context.getColor(R.color.red_200))
        } else {
            holder.itemView.setBackgroundColor(context.getColor(R.color.black))
        }

        // The listener captures the position passed to this bind, so a tap selects whatever index
        // the row had when it was last bound.
        holder.itemView.setOnClickListener {
            selectedPosition = position
        }
    }

    override fun getItemCount() = menuCategoryList.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var textView: TextView = view.findViewById(R.id.menu_category_item_text_view)
    }
}
