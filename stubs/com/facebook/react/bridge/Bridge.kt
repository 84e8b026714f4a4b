/*
 * Stand-in for React Native's bridge API (com.facebook.react.bridge): React Native is the host
 * that loads this app's modules and calls them from JavaScript; it is not served in a form that
 * runs here. Only the members that the app calls, plus what the host (here the start example and
 * the tests) does: attachJSModule attaches its JS side, deactivate ends its instance.
 */
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import java.util.concurrent.ConcurrentHashMap

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?, throwable: Throwable?)
}

/** Keeps what is put in it, so the JS side can read it back. */
class WritableMap : LinkedHashMap<String, Any?>() {
    fun putString(key: String, value: String?) { put(key, value) }
    fun putBoolean(key: String, value: Boolean) { put(key, value) }
    fun putDouble(key: String, value: Double) { put(key, value) }
}

object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = WritableMap()
}

interface NativeModule {
    fun getName(): String
}

abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule

/** Wraps the app's context; a JS side is active once the host has attached one. */
open class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    private val jsModules = ConcurrentHashMap<Class<*>, Any>()

    @Volatile
    private var deactivated = false

    fun <T : Any> attachJSModule(type: Class<T>, module: T) {
        jsModules[type] = module
    }

    fun deactivate() {
        deactivated = true
    }

    fun hasActiveReactInstance(): Boolean = jsModules.isNotEmpty() && !deactivated

    fun <T : Any> getJSModule(type: Class<T>): T =
        type.cast(jsModules[type] ?: throw IllegalStateException("No JS module ${type.name}"))
}
