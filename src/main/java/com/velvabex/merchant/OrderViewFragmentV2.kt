/*
 * Shows a list of menu categories and a list of menu items, each filled in onViewCreated with 50
 * entries built in a loop. onCreateView inflates the layout. onViewCreated then binds the views,
 * sizes the list container to the full display height and gives each list a vertical
 * LinearLayoutManager and an adapter. The lateinit view fields are set only in onViewCreated, so
 * reading them earlier throws.
 */
package com.velvabex.merchant

import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvabex.merchant.dto.MenuItem

class OrderViewFragmentV2 : Fragment() {

    private lateinit var menuCategoryListView: RecyclerView
    private lateinit var menuItemListView: RecyclerView
    private lateinit var imageView: ImageView
    private lateinit var nestedScrollView: NestedScrollView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_order_v2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        menuCategoryListView = view.findViewById(R.id.menu_category_list_view)
        menuItemListView = view.findViewById(R.id.menu_item_list_view)
        imageView = view.findViewById(R.id.restaurant_image_view)

        val listViewContainer = view.findViewById<RelativeLayout>(R.id.list_view_container)
        // getScreenHeight uses getRealSize, which counts the area under the system bars, so on a
        // 1080x2400 panel the container becomes 2400 px tall. The edited params take effect
        // because the view has not been laid out yet.
        listViewContainer.layoutParams.height = getScreenHeight(requireContext())

        // A RecyclerView without a layout manager lays out no rows, so each list needs one before
        // its adapter shows anything.
        menuCategoryListView.layoutManager = LinearLayoutManager(requireContext())

        menuItemListView.layoutManager = LinearLayoutManager(requireContext())

        val menuItems = mutableListOf<MenuItem>()
        for (i in 1..50) {
            menuItems.add(MenuItem(
                1,
                "菜品 $i",
                10.0F,
                10.0F,
                "https://img.cdn4dd.com/p/fit=cover,width=1200,height=600,format=auto,quality=50/media/photosV2/e716d76b-ec5d-4289-aa7c-e3e5b06a08da-retina-large.jpg",
                1,
                "description",
                MenuItem.ITEM_TYPE_FOOD,
                0,
                false,
                "",
                ""
            ))
        }
        menuItemListView.adapter = MenuItemListAdapterV2(requireContext(), menuItems)

        val menuCategories = mutableListOf<String>()
        for (i in 1..50) {
            menuCategories.add("菜单分类 $i")
        }
        menuCategoryListView.adapter = MenuCategoryListAdapterV2(requireContext(), menuCategories)

        nestedScrollView = view.findViewById(R.id.scroll_view)
        // No layout pass has run yet, so this prints the height from the layout params as
        // declared, which for match_parent or wrap_content is a negative constant rather than a
        // measured size.
        println("imageViewHeight: ${imageView.layoutParams.height}")
    }

    fun getScreenHeight(context: Context): Int  {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.getDefaultDisplay()
        val realSize = Point()
        display.getRealSize(realSize)
        return realSize.y
    }

}
