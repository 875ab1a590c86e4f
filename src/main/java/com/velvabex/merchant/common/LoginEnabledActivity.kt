/*
 * Lets callers ask an activity to log in, given a type string.
 */
package com.velvabex.merchant.common

interface LoginEnabledActivity {
    fun login(type: String)
}
