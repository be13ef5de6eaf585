package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Stand-in for the AdMob banner (an ad service is not rebuilt here): an empty grey band that
 * takes the banner's place in a layout and loads nothing.
 */
class AdView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    init {
        setBackgroundColor(Color.LTGRAY)
    }

    @Suppress("UNUSED_PARAMETER")
    fun loadAd(request: AdRequest) = Unit

}
