package com.android.billingclient.api

import android.os.Handler
import android.os.Looper

/**
 * Stand-in for Google Play Billing (the store's billing service is not rebuilt here). It answers
 * unpaid: a purchase never goes through and no product is owned, unless a test itself calls
 * setOwnedForTest. Answers come on the main thread's next turn, as the store's would come later.
 */
object BillingClient {

    private val owned = mutableSetOf<String>()

    /** For tests only: the store then reports the product as owned. */
    fun setOwnedForTest(productId: String, isOwned: Boolean) {
        if (isOwned) owned.add(productId) else owned.remove(productId)
    }

    /** Asks to buy the product; the answer tells whether it is owned afterwards. */
    fun purchase(productId: String, listener: (owned: Boolean) -> Unit) {
        Handler(Looper.getMainLooper()).post { listener(productId in owned) }
    }

    /** Asks for the products this user owns. */
    fun queryPurchases(listener: (List<String>) -> Unit) {
        val products = owned.toList()
        Handler(Looper.getMainLooper()).post { listener(products) }
    }

}
