/*
 * Keeps a success and a failure callback set by initialize. startPurchase asks AppStore for the
 * product and runs one of those callbacks before it returns, so initialize must come first or both
 * callbacks stay no-ops.
 */
package jp.co.jalralio.getsugakukaori.activity

import android.app.Activity
import appstore.AppStore

/**
 * Asks the app store for a purchase and calls back on its answer.
 */
class BillingManager {
    private var success: () -> Unit = {}
    private var failure: () -> Unit = {}

    fun initialize(activity: Activity, success: () -> Unit, failure: () -> Unit) {
        this.success = success
        this.failure = failure
    }

    fun startPurchase(activity: Activity, productId: String, isSubscription: Boolean) {
        if (AppStore.purchase(productId, isSubscription)) success() else failure()
    }
}
