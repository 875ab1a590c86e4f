/*
 * A RecyclerView that installs a vertical LinearLayoutManager when it is constructed, so layouts
 * need not set one.
 */
package com.velvabex.merchant.page.order

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class MyRecyclerView(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {
    init {
        layoutManager = LinearLayoutManager(context)
    }

}
