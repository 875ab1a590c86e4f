/*
 * SUCCESS selects the success icon; ERROR selects the danger icon.
 */
package com.velvabex.merchant.popup

enum class PopupType {
    SUCCESS, ERROR
}
