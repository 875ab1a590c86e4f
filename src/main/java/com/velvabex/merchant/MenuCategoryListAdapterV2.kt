/*
 * Binds a list of category strings to rows and highlights a single row. A tap writes its position
 * to selectedPosition. The setter refreshes all rows so onBindViewHolder can recolour them: red
 * for the matching position, black for the others.
 */
package com.velvabex.merchant

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class MenuCategoryListAdapterV2(private val context: Context, private val menuCategoryList: List<String>
) : RecyclerView.Adapter<MenuCategoryListAdapterV2.ViewHolder>() {
    /**
     * Starts at NO_POSITION so nothing is highlighted initially. Every set calls
     * notifyDataSetChanged, which redraws both the newly chosen row and the one that lost the
     * highlight.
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

        // The tap selects the position captured at bind time for this holder.
        holder.itemView.setOnClickListener {
            selectedPosition = position
        }
    }

    override fun getItemCount() = menuCategoryList.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var textView: TextView = view.findViewById(R.id.menu_category_item_text_view)

    }
}
