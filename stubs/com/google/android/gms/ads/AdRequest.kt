package com.google.android.gms.ads

/**
 * Stand-in for AdMob's ad request (an ad service is not rebuilt here): it carries nothing.
 */
class AdRequest private constructor() {

    class Builder {
        fun build() = AdRequest()
    }

}
