/*
 * Shows a list of strings as rows of widget_menu_category_item, one row per string in list order,
 * with no selection or click handling; it is open so MenuItemListAdapterV2 can pass in the names
 * of its MenuItems.
 */
package com.velvabex.merchant

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

open class MenuItemListAdapter(
    private val context: Context, private val menuItemList: List<String>
) : RecyclerView.Adapter<MenuItemListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.widget_menu_category_item, parent, false)
        val holder = ViewHolder(view)
        // The text colour is set once, when the holder is made, because binding changes only the
        // text and a recycled holder keeps its colour.
        holder.textView.setTextColor(context.getColor(R.color.black))
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.textView.text = menuItemList[position]
    }

    override fun getItemCount() = menuItemList.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var textView: TextView = view.findViewById(R.id.menu_category_item_text_view)
    }
}
