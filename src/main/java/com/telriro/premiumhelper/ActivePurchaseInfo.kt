package com.telriro.premiumhelper

// Data class representing information about an active purchase
data class ActivePurchaseInfo(
    val sku: String,
    val purchaseToken: String,
    val purchaseTime: Long,
    val status: PurchaseStatus?,
)
