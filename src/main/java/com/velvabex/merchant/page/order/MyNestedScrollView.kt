/*
 * A RecyclerView subclass whose only addition is logging: the action code of each touch event is
 * printed to standard output before the normal RecyclerView handling runs unchanged.
 */
package com.velvabex.merchant.page.order

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

class MyNestedScrollView : RecyclerView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        println("MyNestedScrollView.onTouchEvent: ${ev?.action}")
        return super.onTouchEvent(ev)
    }
}
