/*
 * Holds the location fields that AuthHelper.getUserLocation reads from preferences.
 */
package com.velvabex.merchant.dto

class UserLocation(
    val lat: Double,
    val lng: Double,
    val address: String,
    val city: String,
    val state: String,
    val country: String,
    val zip: String,
)
