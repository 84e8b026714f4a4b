package com.raldemex.courier

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import trackingapi.TrackingApiServer

/**
 * The start example (README): launches MainActivity, then does React Native's part as the app's
 * JavaScript does when a courier signs in and goes on shift. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("MainActivity launched; in foreground: ${MainActivity.isInForeground()} (${activity.title})")

        val host = ReactHost { name, data -> println("JS received $name: $data") }
        println("saveStoredAuth -> " + host.call { saveStoredAuth("demo-token", "courier", "Ayşe", true, it) })
        println("getStoredAuth -> " + host.call { getStoredAuth(it) })
        println("isServiceRunning -> " + host.call { isServiceRunning(it) })

        TrackingApiServer().use { api ->
            println("configureTracking -> " + host.call { configureTracking("demo-token", api.url, it) })
            println("startForegroundService -> " + host.call { startForegroundService(null, null, it) })
            // Android's part: the service starts from the intent and gets one GPS fix.
            val service = host.startSentService()
            println("isServiceRunning -> " + host.call { isServiceRunning(it) })
            host.deliverFix(41.0082, 28.9784)
            println("Tracking API kept: " + api.awaitKept().toString(2))
            service.destroy()
        }
    }
}
