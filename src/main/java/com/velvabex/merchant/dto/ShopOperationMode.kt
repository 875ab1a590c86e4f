/*
 * Immutable holder of five on/off flags, all required at construction.
 */
package com.velvabex.merchant.dto

class ShopOperationMode(val pickup: Boolean, val digitalCard: Boolean, val reservation: Boolean, val inquiry: Boolean, val instorePayment: Boolean)
