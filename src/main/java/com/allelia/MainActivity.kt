/*
 * Hosts the app's navigation graph and manages banner ads along with the in-app purchase that
 * removes them. Two AdViews share one view id: the first is sized for the screen's current width
 * in dp and the second for its height. After a rotation, onResume or onConfigurationChanged puts
 * whichever one fits into the container. The value stream from isAdsRemoved, collected in
 * onCreate, creates and loads the banners when it emits false and hides them when it emits true. A
 * billing client queries in-app purchases on resume, and a purchased remove_ads item, or any
 * purchase reported later to the listener, tears the ad views down through removeAdViews.
 */
package com.allelia

import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.allelia.learnsing.R
import viewmodel.SongSelectionViewModel
import viewmodel.SongSelectionViewModelFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity(R.layout.activity_main) {
    private lateinit var navController: NavController

    /**
     * The banner currently meant to be in the container. It gets the width-based adaptive size in
     * loadBannerAds, but onResume can swap it with secondBannerAdView, so it may later hold the
     * height-sized one.
     */
    private var bannerAdView: AdView? = null

    /**
     * Kept detached until a rotation makes its size the fitting one. It carries the same id as
     * bannerAdView, so a findViewById on R.id.adView returns whichever banner is attached.
     */
    private var secondBannerAdView: AdView? = null

    /**
     * Built and connected only on the first onResume while it is null. It stays non-null
     * afterwards, even after a disconnect, so later resumes do not reconnect.
     */
    var billingClient: BillingClient? = null

    /**
     * Set once and never cleared, so the global layout listener added in onCreate runs
     * loadBannerAds a single time however often layout passes fire.
     */
    private var adShown = false

    /**
     * Looked up only when banners are first created. It is set to null by removeAdViews once the
     * container is taken out of ll_principal, after which every adContainer?. call does nothing.
     */
    private var adContainer: FrameLayout? = null

    private val viewModel: SongSelectionViewModel by viewModels {
        SongSelectionViewModelFactory(
            (application as LearnToSingApplication).database.getSongDao()
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The nav host is looked up by the id overviewFragment; onRequestPermissionsResult reaches
        // the visible screen through the same lookup.
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.overviewFragment) as NavHostFragment
        navController = navHostFragment.navController
        // The initialization status handed to onMobileAdsInitialized is ignored, and banner
        // creation below is timed only by its own delay, not by this callback.
        MobileAds.initialize(this, ::onMobileAdsInitialized)

        // Taken here, on the main thread, so that the screens' coroutines on other threads find
        // this view model and do not each make one.
        val adsRemoved = viewModel.isAdsRemoved()
        lifecycleScope.launch(Dispatchers.Default) {
            // Each emission waits five seconds before acting, and view work then moves to the main
            // thread because views may only be touched there.
            adsRemoved.collect { showAd ->
                delay(5000)
                withContext(Dispatchers.Main) {
                    // A false value creates the pair when either reference is null, replacing
                    // both. For example, the first false emission after launch finds both null and
                    // builds both.
                    if (!showAd && (bannerAdView == null || secondBannerAdView == null)) {
                        bannerAdView = AdView(this@MainActivity)
                        secondBannerAdView = AdView(this@MainActivity)
                        bannerAdView?.id = R.id.adView
                        secondBannerAdView?.id = R.id.adView
                        bannerAdView?.adUnitId = adUnitId
                        secondBannerAdView?.adUnitId = adUnitId
                        adContainer = findViewById(R.id.container)
                        // Only the first banner is attached here; the second is added later by
                        // onResume or onConfigurationChanged after a rotation.
                        adContainer?.addView(bannerAdView)
                        // Loading is deferred to a layout pass so the container exists and is laid
                        // out first; the listener stays registered, so adShown is what limits it
                        // to one load.
                        adContainer?.viewTreeObserver?.addOnGlobalLayoutListener {
                            if (!adShown) {
                                adShown = true
                                loadBannerAds()
                            }
                        }
                    } else if (showAd) {
                        // A true value hides and pauses each banner and drops the references. It
                        // also clears the shared AdRequest, so a later loadBannerAds builds a new
                        // one.
                        if (bannerAdView != null){
                            bannerAdView?.let { it.visibility = View.GONE }
                            bannerAdView?.pause()
                            bannerAdView = null
                        }
                        if (secondBannerAdView != null) {
                            secondBannerAdView?.let { it.visibility = View.GONE }
                            secondBannerAdView?.pause()
                            secondBannerAdView = null
                        }
                        SongSelectionViewModel.setAdRequest(null)
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The screens ask through the activity: the screen shown hears the answer, and one that
        // collects pitch starts listening once granted.
        (supportFragmentManager.findFragmentById(R.id.overviewFragment) as NavHostFragment).childFragmentManager
            .primaryNavigationFragment?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first permission's result is checked, and listening restarts only while the
        // view model's recordingJob is still active.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED && viewModel.recordingJob?.isActive == true) {
            viewModel.startListening()
        }
    }

    override fun onSupportNavigateUp(): Boolean =
        navController.navigateUp() || super.onSupportNavigateUp()

    /**
     * Both banners are destroyed, including the one that was never attached.
     */
    override fun onDestroy() {
        bannerAdView?.destroy()
        secondBannerAdView?.destroy()
        super.onDestroy()
    }

    private val adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"

    /**
     * The current banner is paused and detached when an AdView with the shared id is found in the
     * container. onResume relies on this, re-adding a banner only when the container holds none.
     */
    override fun onPause() {
        super.onPause()
        bannerAdView?.let {
            it.pause()
            if (adContainer?.findViewById<AdView>(R.id.adView) != null){
                adContainer?.removeView(bannerAdView)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The billing setup runs on a background dispatcher, while the banner handling below runs
        // at once on the main thread without waiting for it.
        lifecycleScope.launch(Dispatchers.Default) {

            if (billingClient == null) {
                billingClient = BillingClient.newBuilder(this@MainActivity)
                    .setListener(purchasesListener)
                    .enablePendingPurchases()
                    .build()

                billingClient?.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            // The return@callback leaves the whole callback, not just the forEach
                            // step, because forEach is inline. For [other item, remove_ads
                            // PURCHASED], the flag is set on the first item, then removal starts
                            // and the reset is skipped. For [remove_ads PENDING], the flag is set
                            // and nothing happens.
                            val queryPurchasesCallback = callback@{ billingResult: BillingResult,
                                                           purchases: List<Purchase> ->
                                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                    // The ad state is only reset when no purchases were returned
                                    var otherPurchaseFound = false
                                    purchases.forEach { purchase ->
                                        if (purchase.products.contains("remove_ads") &&
                                            purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                                        ) {
                                            lifecycleScope.launch(Dispatchers.Default) {
                                                removeAdViews()
                                            }
                                            return@callback
                                        }
                                        otherPurchaseFound = true
                                    }
                                    if (!otherPurchaseFound) {
                                        lifecycleScope.launch(Dispatchers.Main) {
                                            resetAdState()
                                        }
                                    }
                                }
                            }
                            val queryPurchasesParams = QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()
                            billingClient?.queryPurchasesAsync(
                                queryPurchasesParams,
                                queryPurchasesCallback
                            )
                        }
                    }

                    // A lost connection is not retried, and billingClient stays set, so onResume
                    // will not build a new one.
                    override fun onBillingServiceDisconnected() {
                    }
                })
            }


        }

        // This only acts once loadBannerAds has given the banner a size. It compares the stored
        // width with a fresh size for the current width in dp. For example, portrait 1080 x 2340
        // px at density 2.625 gives 411 dp for the first banner and 891 dp for the second. After
        // rotation, a width reading of 891 dp no longer matches the first banner, so the
        // references swap.
        bannerAdView?.let { bannerAdView ->
            if (bannerAdView.adSize != null) {
                if (bannerAdView.adSize?.width == getAdaptiveBannerSizeWidth().width) {
                    bannerAdView.visibility = View.VISIBLE
                    bannerAdView.resume()
                } else {
                    // The swap happens without checking that the second banner matches; rotating
                    // back swaps the pair again.
                    val aux = bannerAdView
                    this.bannerAdView = secondBannerAdView
                    secondBannerAdView = aux
                    aux.pause()
                    this.bannerAdView?.resume()
                }
                // The banner onPause detached, or the newly current one, is put back only if the
                // container holds no AdView with the shared id.
                if (adContainer?.findViewById<AdView>(R.id.adView) == null) {
                    adContainer?.addView(this.bannerAdView)
                }
            }
        }
    }

    private fun onMobileAdsInitialized(initializationStatus: InitializationStatus) {
    }

    private fun onBillingResult(billingResult: BillingResult) {
    }

    /**
     * Unlike onResume, this never swaps the references. It attaches whichever banner matches the
     * current width and detaches the other, leaving bannerAdView as the first-sized view.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        bannerAdView?.let { bannerAdView ->
            if (bannerAdView.adSize != null) {
                if (bannerAdView.adSize?.width == getAdaptiveBannerSizeWidth().width) {
                    bannerAdView.visibility = View.VISIBLE
                    if (adContainer?.findViewById<AdView>(R.id.adView) == secondBannerAdView) {
                        adContainer?.removeView(secondBannerAdView)
                    }
                    if (adContainer?.findViewById<AdView>(R.id.adView) != bannerAdView) {
                        adContainer?.addView(bannerAdView)
                    }
                    secondBannerAdView?.pause()
                    bannerAdView.resume()
                } else {
                    if (adContainer?.findViewById<AdView>(R.id.adView) == bannerAdView) {
                        adContainer?.removeView(bannerAdView)
                    }
                    if (adContainer?.findViewById<AdView>(R.id.adView) != secondBannerAdView) {
                        adContainer?.addView(secondBannerAdView)
                    }
                    bannerAdView.pause()
                    secondBannerAdView?.resume()
                }
                // If neither branch left an AdView in the container, bannerAdView is added as a
                // fallback.
                if (adContainer?.findViewById<AdView>(R.id.adView) == null) {
                    adContainer?.addView(bannerAdView)
                }
            }
        }
    }

    private fun getAdaptiveBannerSizeWidth(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        // The pixel width divided by density, truncated to whole dp, as the adaptive size API
        // takes dp. For example, 1080 / 2.625 = 411.
        val adWidth = (outMetrics.widthPixels / outMetrics.density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    private fun getAdaptiveBannerSizeHeight(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        // Height in dp is used as the width for the second banner, so its size fits the screen
        // after a rotation. For example, 2340 / 2.625 = 891.
        val adHeight = (outMetrics.heightPixels / density).toInt()
        Log.d("Testando", "adHeight = $adHeight")
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adHeight)
    }

    private fun loadBannerAds() {
        // The AdRequest is held on SongSelectionViewModel itself rather than on this instance,
        // built only when absent, and the same request loads both banners.
        if (SongSelectionViewModel.getAdRequest() == null) {
            SongSelectionViewModel.setAdRequest(AdRequest.Builder().build())
        }
        val adRequest = SongSelectionViewModel.getAdRequest()
        if (adRequest != null) {
            bannerAdView?.setAdSize(getAdaptiveBannerSizeWidth())
            bannerAdView?.loadAd(adRequest)
            secondBannerAdView?.setAdSize(getAdaptiveBannerSizeHeight())
            secondBannerAdView?.loadAd(adRequest)
        }
    }

    /**
     * The billing client reports purchase updates here. Anything other than an OK result with a
     * non-null list is ignored, and each purchase is handled in its own coroutine.
     */
    private val purchasesListener = { billingResult: BillingResult, purchases: List<Purchase>? ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                lifecycleScope.launch(Dispatchers.Default) {
                    handlePurchase(purchase)
                }
            }
        }
    }

    /**
     * Passes false, the value on which the onCreate collector creates banners.
     */
    private fun resetAdState() {
        viewModel.setAdVisible(false)
    }

    /**
     * The view model update runs on the caller's thread before switching to main. All teardown is
     * skipped when no AdView with the shared id is in the container, for example after onPause
     * detached it. The container itself is removed from ll_principal only when it is still found
     * there.
     */
    suspend fun removeAdViews() {
        viewModel.setAdVisible(true)
        withContext(Dispatchers.Main) {
            if (adContainer?.findViewById<View>(R.id.adView) != null) {
                adContainer?.removeView(bannerAdView)
                bannerAdView?.destroy()
                secondBannerAdView?.destroy()
                bannerAdView = null
                secondBannerAdView = null
                SongSelectionViewModel.setAdRequest(null)

                if (findViewById<LinearLayout>(R.id.ll_principal).findViewById<View>(R.id.adView) != null) {
                    findViewById<LinearLayout>(R.id.ll_principal).removeView(
                        findViewById<LinearLayout>(R.id.ll_principal)
                            .findViewById(R.id.adView)
                    )
                }
                if (findViewById<LinearLayout>(R.id.ll_principal).findViewById<View>(R.id.container) != null) {
                    findViewById<LinearLayout>(R.id.ll_principal).removeView(adContainer)
                    adContainer = null
                }
            }
        }
    }

    /**
     * Only PURCHASED items are acted on. The acknowledgement result goes to onBillingResult, which
     * does nothing with it. Unlike the query in onResume, no product id is checked, so any
     * purchased item leads to removeAdViews.
     */
    private suspend fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                withContext(Dispatchers.Default) {
                    billingClient?.acknowledgePurchase(acknowledgePurchaseParams, ::onBillingResult)
                }
            }
            removeAdViews()
        }
    }
}
