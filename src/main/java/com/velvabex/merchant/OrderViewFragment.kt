/*
 * Builds an order screen with a header image above two lists, all inside a NestedScrollView, and
 * fills each list with fifty generated entries. Touch routing depends on nestedScrollViewOffset,
 * which the scroll view's change listener keeps up to date, compared with the image's layout
 * height. While the offset is below that height, the category list's touch listener swallows its
 * touches. Once the offset reaches that height, touches on the scroll view also go to a gesture
 * detector. A drag then scrolls the category list directly. A fling starts a Scroller that
 * startScrollAnimation steps by reposting scrollStep.
 */
package com.velvabex.merchant

import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.view.GestureDetector
import android.view.GestureDetector.SimpleOnGestureListener
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Scroller
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

class OrderViewFragment : Fragment() {
    private lateinit var menuCategoryListView: RecyclerView
    private lateinit var menuItemListView: RecyclerView
    private lateinit var imageView: ImageView
    private lateinit var nestedScrollView: NestedScrollView
    private var gestureDetector: GestureDetector? = null
    private var nestedScrollViewGestureDetector: GestureDetector? = null
    private var menuCategoryListViewOffset = 0
    /**
     * Latest scrollY of nestedScrollView. Both touch listeners compare it with imageViewHeight.
     */
    private var nestedScrollViewOffset = 0
    /**
     * Assigned by each fling callback before startScrollAnimation is posted, which is the only
     * path that reads it.
     */
    private lateinit var scroller: Scroller
    // The scroller's Y at the last pass of startScrollAnimation.
    private var lastScrollerY = 0
    /**
     * A single Runnable instance, so removeCallbacks can cancel a pending step. A fresh lambda on
     * every post could not be removed that way.
     */
    private val scrollStep = Runnable { startScrollAnimation() }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_order, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        menuCategoryListView = view.findViewById(R.id.menu_category_list_view)
        menuItemListView = view.findViewById(R.id.menu_item_list_view)
        imageView = view.findViewById(R.id.restaurant_image_view)
        nestedScrollView = view.findViewById(R.id.scroll_view)
        val listViewContainer = view.findViewById<RelativeLayout>(R.id.list_view_container)
        // The container's existing layout params are set in place to the display's real height in
        // pixels before the view is laid out.
        listViewContainer.layoutParams.height = getScreenHeight(requireContext())



        menuCategoryListView.layoutManager = LinearLayoutManager(requireContext())
        menuItemListView.layoutManager = LinearLayoutManager(requireContext())

        val menuItems = mutableListOf<String>()

        // Fifty numbered entries, 1 through 50.
        for (i in 1..50) {
            menuItems.add("菜品 $i")
        }
        menuItemListView.adapter = MenuItemListAdapter(requireContext(), menuItems)

        val menuCategories = mutableListOf<String>()

        for (i in 1..50) {
            menuCategories.add("菜单分类 $i")
        }


        menuCategoryListView.adapter = MenuCategoryListAdapter(requireContext(), menuCategories)

        nestedScrollView = view.findViewById(R.id.scroll_view)


        // Taken from the layout params, so this is the declared height, fixed for the listeners
        // below. If the layout uses MATCH_PARENT or WRAP_CONTENT it is -1 or -2, and the offset
        // checks always pass to the "scrolled past" branch.
        val imageViewHeight = imageView.layoutParams.height
        println("imageViewHeight: $imageViewHeight")
        menuCategoryListView.setOnScrollChangeListener { _, _, _, _, oldScrollY ->
            menuCategoryListViewOffset = oldScrollY
        }

        // MenuCategoryList View Gesture Detector 分类列表单独的GD
        gestureDetector = GestureDetector(
            requireContext(), MenuCategoryListViewGestureListener(menuCategoryListView, nestedScrollView)
        )

        // Returning true consumes the touch, so the list does not scroll itself. For example, with
        // a 600px header and the scroll view at 250, touches are swallowed; at 600 or more they
        // reach the list.
        menuCategoryListView.setOnTouchListener { _, event ->
            println("menuCategoryListView onTouch")
            if (nestedScrollViewOffset < imageViewHeight) {
                println("nestedScrollViewOffset < imageViewHeight")
                true
            } else {
                false
            }
        }


        // NestedViewGestureDetector ListView，OnFling时获取速度
        nestedScrollViewGestureDetector = GestureDetector(
            requireContext(),
            NestedViewGestureListener(
                requireContext(),
                menuCategoryListView,
                nestedScrollView,
            ) { velocityY ->
                println("velocityY: $velocityY")
                // Each fling gets a new Scroller and drops the last fling's pending step.
                // startScrollAnimation reads this field, so it must be assigned before the posted
                // block runs.
                menuCategoryListView.removeCallbacks(scrollStep)
                scroller = Scroller(requireContext())
                // Example: velocityY -3000 gives -30. toInt truncates toward zero.
                val distance = (velocityY * 0.01f).toInt()
                println("distance: $distance")
                menuCategoryListView.post {
                    // Starts the fling at y = |distance| with the raw velocity, clamped to
                    // 0..10000. Example: -3000 starts at 30 and can fall only 30px before reaching
                    // 0, while +3000 starts at 30 and climbs.
                    scroller.fling(
                        0,
                        abs(distance),
                        0,
                        velocityY.toInt(),
                        0,
                        0,
                        0,
                        10000
                    )
                    // Seeds the delta base with the start Y. Otherwise the first scrollBy would
                    // also move the list by the start offset.
                    lastScrollerY = scroller.startY
                    startScrollAnimation()
                }
            })




        // The detector is fed only once the scroll view has scrolled at least the image height.
        // Returning false in both cases lets NestedScrollView keep handling the touch itself.
        nestedScrollView.setOnTouchListener { _, event ->
            println("nestedScrollView onTouch")
            if (nestedScrollViewOffset >= imageViewHeight) {
                println("nestedScrollView not scroll")
                nestedScrollViewGestureDetector?.onTouchEvent(event)
            }
            false
        }


        nestedScrollView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            nestedScrollViewOffset = scrollY
        }

    }

    /**
     * Each pass advances the scroller and scrolls the list by how far the scroller's Y moved since
     * the last pass. It then reposts itself until the fling finishes.
     */
    private fun startScrollAnimation() {
        // Returns false once the fling has ended, which stops the reposting loop. Example:
        // lastScrollerY 30 and currY 45 scroll the list by 15px.
        if (scroller.computeScrollOffset()) {
            val currY = scroller.currY
            println("scroller currY: $currY")
            if (!scroller.isFinished) {
                println("start scroll: $currY")
                menuCategoryListView.scrollBy(0, currY - lastScrollerY)
                lastScrollerY = currY
                // Reposts the same Runnable for the next pass of the message loop.
                menuCategoryListView.post(scrollStep)
            }
        }
    }

    /**
     * getRealSize reports the full display, including areas covered by system bars.
     */
    fun getScreenHeight(context: Context): Int {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getRealSize(size)
        return size.y
    }


    /**
     * Each overridden callback returns true after printing the gesture.
     */
    private class MenuCategoryListViewGestureListener(
        private val menuCategoryListView: RecyclerView, private val nestedScrollView: NestedScrollView
    ) : SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            println("onDown")
            return true
        }

        override fun onScroll(
            e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float
        ): Boolean {
            println("scrollBy $distanceY")
            return true
        }

        override fun onFling(
            e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float
        ): Boolean {
            println("onFling")
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            println("onSingleTapUp")
            return true
        }


    }

    /**
     * Turns gestures on the scroll view into motion of the category list. Drags scroll the list by
     * the same distance, and flings hand their velocity to scrollCallback.
     */
    private class NestedViewGestureListener(
        private val context: Context,
        private val menuCategoryListView: RecyclerView,
        private val nestedScrollView: NestedScrollView,
        private val scrollCallback: (Float) -> Unit
    ) : SimpleOnGestureListener() {

        private var scroller: Scroller? = null

        /**
         * The true result is discarded, because the scroll view's touch listener ignores
         * onTouchEvent's return value.
         */
        override fun onDown(e: MotionEvent): Boolean {
            println("nestedScrollView onDown")
            return true
        }

        override fun onScroll(
            e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float
        ): Boolean {
            println("nestedScrollView scrollBy $distanceY")
            // distanceY is the previous Y minus the current Y, so an upward drag is positive.
            // Truncation means a 2.7px step moves the list 2px.
            menuCategoryListView.scrollBy(0, distanceY.toInt())
            return true
        }

        override fun onFling(
            e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float
        ): Boolean {
            println("nestedScrollView onFling")

            // velocityY is in pixels per second as computed by GestureDetector. The fragment's
            // lambda converts it into the Scroller animation.
            scrollCallback(velocityY)
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            println("nestedScrollView onSingleTapUp")
            return true
        }

    }
}
