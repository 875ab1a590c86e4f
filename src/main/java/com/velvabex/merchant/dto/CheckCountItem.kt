/*
 * Holds six counts of orders, reservations, inquiries, refunds and in-store payments.
 */
package com.velvabex.merchant.dto

class CheckCountItem(
    val paidOrderCount: Int,
    val confirmedOrderCount: Int,
    val unreadReservationCount: Int,
    val unreadInquiryCount: Int,
    val unreadRefundCount: Int,
    val unpaidInstorePaymentCount: Int,
)
