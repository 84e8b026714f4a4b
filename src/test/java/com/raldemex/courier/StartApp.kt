package com.raldemex.courier

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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
            // Android's part: the location permission is granted and the service starts from the intent.
            shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            val service = Robolectric.buildService(CourierForegroundService::class.java, shadowOf(host.app).nextStartedService)
                .create().startCommand(0, 1)
            println("isServiceRunning -> " + host.call { isServiceRunning(it) })

            val fix = Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 41.0082
                longitude = 28.9784
                speed = 8.5f
                time = System.currentTimeMillis()
            }
            shadowOf(host.app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
            shadowOf(Looper.getMainLooper()).idle()
            val deadline = System.currentTimeMillis() + 5_000
            while (api.received().length() == 0 && System.currentTimeMillis() < deadline) Thread.sleep(20)
            println("Tracking API kept: " + api.received().toString(2))
            service.destroy()
        }
    }
}
