// Stand-in for Google Play Billing (com.android.billingclient:billing, whose Play services
// dependencies are not served here). It answers unpaid: no purchases, the "remove_ads" product's
// details, and a billing flow that the user leaves unpaid. Only a test's own call to
// BillingClient.markPurchasedForTest marks a product bought.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingResult(val responseCode: Int)

class Purchase(val products: List<String>, val purchaseToken: String) {
    /**
     * Every purchase here is PURCHASED, while the real library can also report a pending one.
     */
    val purchaseState = PurchaseState.PURCHASED
    val isAcknowledged get() = purchaseToken in BillingClient.acknowledged

    object PurchaseState {
        const val PURCHASED = 1
    }
}

class QueryPurchasesParams(val productType: String) {
    class Builder {
        private var type = BillingClient.ProductType.INAPP
        fun setProductType(productType: String) = apply { type = productType }
        fun build() = QueryPurchasesParams(type)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class ProductDetails(val productId: String, val productType: String)

class QueryProductDetailsParams(val productList: List<Product>) {
    class Product(val productId: String, val productType: String) {
        class Builder {
            private var id = ""
            private var type = BillingClient.ProductType.INAPP
            fun setProductId(productId: String) = apply { id = productId }
            fun setProductType(productType: String) = apply { type = productType }
            fun build() = Product(id, type)
        }

        companion object {
            @JvmStatic fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var products = listOf<Product>()
        fun setProductList(productList: List<Product>) = apply { products = productList }
        fun build() = QueryProductDetailsParams(products)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class BillingFlowParams(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams(val productDetails: ProductDetails) {
        class Builder {
            private lateinit var details: ProductDetails
            fun setProductDetails(productDetails: ProductDetails) = apply { details = productDetails }
            fun build() = ProductDetailsParams(details)
        }

        companion object {
            @JvmStatic fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var list = listOf<ProductDetailsParams>()
        fun setProductDetailsParamsList(productDetailsParamsList: List<ProductDetailsParams>) =
            apply { list = productDetailsParamsList }
        fun build() = BillingFlowParams(list)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

/** Answers on the main thread, as the real client does. */
class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    private val main = Handler(Looper.getMainLooper())

    init {
        clients.add(this)
    }

    fun startConnection(stateListener: BillingClientStateListener) {
        // Setup always succeeds on a later main-loop turn and no service is bound, so
        // onBillingServiceDisconnected is never called, unlike with the real client.
        main.post { stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, responseListener: PurchasesResponseListener) {
        val owned = purchased.map { Purchase(listOf(it), "token-$it") }
        main.post { responseListener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), owned) }
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, responseListener: AcknowledgePurchaseResponseListener) {
        acknowledged.add(params.purchaseToken)
        main.post { responseListener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK)) }
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, responseListener: ProductDetailsResponseListener) {
        val details = params.productList.filter { it.productId in PRODUCTS }.map { ProductDetails(it.productId, it.productType) }
        main.post { responseListener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), details) }
    }

    /** The purchase sheet: an owned product answers ITEM_ALREADY_OWNED; otherwise the user leaves unpaid. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (params.productDetailsParamsList.any { it.productDetails.productId in purchased }) {
            return BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED)
        }
        // No purchase sheet opens and the listener just gets USER_CANCELED with a null list, where
        // the real client shows Google Play's purchase screen.
        main.post { listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null) }
        return BillingResult(BillingResponseCode.OK)
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        /**
         * A missing listener is allowed here, while the real builder refuses to build without one.
         */
        fun build() = BillingClient(listener)
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    companion object {
        private val PRODUCTS = setOf("remove_ads")
        private val purchased = mutableSetOf<String>()
        internal val acknowledged = mutableSetOf<String>()
        private val clients = mutableListOf<BillingClient>()

        @JvmStatic fun newBuilder(context: Context) = Builder()

        /** For tests only: the user has bought [productId]; the store tells the open clients' listeners. */
        @JvmStatic fun markPurchasedForTest(productId: String) {
            purchased.add(productId)
            val purchase = Purchase(listOf(productId), "token-$productId")
            clients.forEach { client ->
                client.main.post { client.listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase)) }
            }
        }

        /** For tests only: back to a store where nothing was bought. */
        @JvmStatic fun clearPurchasesForTest() {
            purchased.clear()
            acknowledged.clear()
            clients.clear()
        }
    }
}
