/*
 * Drops the fragment's interstitial ad reference once a full-screen ad is dismissed or fails to
 * show; the other ad events are ignored.
 */
package com.allelia.learnsing

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class AdCloseCallback(private val fragment: PreExerciseFragment) : FullScreenContentCallback() {
    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        fragment.interstitialAd = null
    }

    override fun onAdClicked() {}
    override fun onAdDismissedFullScreenContent() {
        fragment.interstitialAd = null
    }

    override fun onAdImpression() {}
    override fun onAdShowedFullScreenContent() {}
}
