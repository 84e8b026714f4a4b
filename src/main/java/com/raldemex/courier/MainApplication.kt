package com.raldemex.courier

import android.app.Application
import com.facebook.react.ReactPackage

class MainApplication : Application() {

    /** The packages whose native modules React Native loads for this app. */
    val packages: List<ReactPackage>
        get() = listOf(CourierTrackingPackage())
}
