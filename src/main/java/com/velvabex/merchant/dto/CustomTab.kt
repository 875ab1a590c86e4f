/*
 * Holds a tab's name and URL, and both can be changed after construction.
 */
package com.velvabex.merchant.dto

class CustomTab(
    var name: String = "",
    var url: String = "",
)
