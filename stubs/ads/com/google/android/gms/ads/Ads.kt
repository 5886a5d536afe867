// Stand-in for the ad SDK (com.google.android.gms.ads), not the SDK itself: only the members the
// activities call. No ad is fetched or shown; the banner is a plain view and an interstitial counts
// as loaded after loadAd, and show() hands straight to onAdClosed as if the ad were closed at once.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

object MobileAds {
    fun initialize(context: Context, applicationCode: String) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdListener {
    open fun onAdClosed() {}
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) {}
}

class InterstitialAd(val context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        // Set at once here, whereas the real SDK loads in the background and reports through
        // AdListener.
        isLoaded = true
    }

    fun show() {
        adListener?.onAdClosed()
    }
}
