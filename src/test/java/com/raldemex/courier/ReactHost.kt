package com.raldemex.courier

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import trackingapi.TrackingApiServer
import java.time.Duration

/**
 * Does React Native's part for the tests and the start example: creates the context, takes the
 * module from MainApplication's packages and attaches a JS side that records each event. Also does
 * Android's part for the tracking service: starts it and gives it GPS fixes.
 */
class ReactHost(onEvent: (String, Any?) -> Unit = { _, _ -> }) {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val context = ReactApplicationContext(app)
    val events = mutableListOf<Pair<String, Any?>>()

    init {
        context.attachJSModule(RCTDeviceEventEmitter::class.java, object : RCTDeviceEventEmitter {
            override fun emit(eventName: String, data: Any?) {
                events += eventName to data
                onEvent(eventName, data)
            }
        })
    }

    val module = app.packages.flatMap { it.createNativeModules(context) }
        .filterIsInstance<CourierTrackingModule>().single()

    /** Calls a method as the app's JavaScript does; gives what the promise resolved, fails on reject. */
    fun call(method: CourierTrackingModule.(Promise) -> Unit): Any? {
        var result: Any? = null
        module.method(object : Promise {
            override fun resolve(value: Any?) {
                result = value
            }

            override fun reject(code: String, message: String?, throwable: Throwable?) {
                throw AssertionError("$code: $message", throwable)
            }
        })
        return result
    }

    /** Grants the location permission and starts the service from the intent that the module sent. */
    fun startSentService(): ServiceController<CourierForegroundService> {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        return Robolectric.buildService(CourierForegroundService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
    }

    /** Gives one GPS fix at 10 m/s, 10 s after the last one, as fixes come at most every 10 s. */
    fun deliverFix(latitude: Double, longitude: Double) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            speed = 10f
            time = 1_700_000_000_000L
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Waits up to 5 s for the stand-in API to keep an upload; gives what it kept. */
fun TrackingApiServer.awaitKept(): JSONArray {
    val deadline = System.currentTimeMillis() + 5_000
    while (received().length() == 0 && System.currentTimeMillis() < deadline) Thread.sleep(20)
    return received()
}
