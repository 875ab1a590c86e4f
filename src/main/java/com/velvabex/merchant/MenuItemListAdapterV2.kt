package com.velvabex.merchant

import android.content.Context
import com.velvabex.merchant.dto.MenuItem

/**
 * The menu item rows of MenuItemListAdapter, one per MenuItem, showing its name.
 */
class MenuItemListAdapterV2(context: Context, menuItemList: List<MenuItem>) :
    MenuItemListAdapter(context, menuItemList.map { it.name })
