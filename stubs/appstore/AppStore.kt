// Stand-in for the app store behind BillingManager: billing services are not rebuilt here.
// It answers every purchase unpaid; only a test's own call to markPaid makes a product paid.
package appstore

object AppStore {
    private val paidProductIds = HashSet<String>()

    fun markPaid(productId: String) {
        paidProductIds.add(productId)
    }

    fun purchase(productId: String, isSubscription: Boolean): Boolean = productId in paidProductIds
}
