package com.raldemex.courier

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import org.robolectric.RuntimeEnvironment

/**
 * Does React Native's part for the tests and the start example: creates the context, takes the
 * module from MainApplication's packages and attaches a JS side that records each event.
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
}
