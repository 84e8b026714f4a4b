/*
 * Bridges the React Native JS layer to Android services for a courier app. Auth and API settings
 * are kept in the "raldemex_tracking_prefs" SharedPreferences file, which the configure, save, get
 * and clear methods all share. Other methods send intents to CourierForegroundService or open
 * system settings screens. Location data flows the other way: native code calls the companion's
 * sendLocationUpdate, which reaches JS through the module instance captured at construction. Until
 * a module has been built and its React instance is active, those updates are dropped.
 */
package com.raldemex.courier

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class CourierTrackingModule(
    private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

    init {
        // Publishes the most recently constructed module to the companion, so sendLocationUpdate
        // can reach a React context without holding one; each new construction replaces the
        // previous reference.
        instance = this
    }

    /**
     * JS looks the module up under this exact name in NativeModules.
     */
    override fun getName(): String = "CourierTrackingModule"

    @ReactMethod
    fun configureTracking(token: String?, apiUrl: String?, promise: Promise?) {
        try {
            // configureTracking and saveStoredAuth both write "auth_token", so whichever runs last
            // decides the stored token.
            val prefs: SharedPreferences = reactContext.getSharedPreferences("raldemex_tracking_prefs", Context.MODE_PRIVATE)
            // A null token is stored as an empty string, which getStoredAuth reports as hasAuth
            // false; apply() writes to disk asynchronously, but later reads from these prefs
            // already see the new values.
            prefs.edit()
                .putString("auth_token", token ?: "")
                .putString("api_url", apiUrl ?: "https://api.tracking-service.example")
                .apply()
            // Every method uses safe calls on the nullable promise, so a call made without one
            // completes without resolving anything.
            promise?.resolve(true)
        } catch (e: Exception) {
            promise?.reject("ERR_CONFIG", e.message, e)
        }
    }

    @ReactMethod
    fun startForegroundService(title: String?, body: String?, promise: Promise?) {
        try {
            val intent = Intent(reactContext, CourierForegroundService::class.java).apply {
                // The service is told what to do by this action string; stopForegroundService
                // sends "ACTION_STOP" to the same class.
                action = "ACTION_START"
                putExtra("EXTRA_TITLE", title ?: "RaldeMex • Mesai Aktif")
                putExtra(
                    "EXTRA_BODY",
                    body ?: "Canlı konumunuz işletme ve sipariş takibi için arka planda izleniyor."
                )
            }

            // From API 26, startForegroundService is needed to start a service from the
            // background, and the service must then call startForeground promptly or the system
            // stops it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                reactContext.startForegroundService(intent)
            } else {
                reactContext.startService(intent)
            }

            promise?.resolve(true)
        } catch (e: Exception) {
            promise?.reject("ERR_START_SERVICE", e.message, e)
        }
    }

    @ReactMethod
    fun stopForegroundService(promise: Promise?) {
        try {
            val intent = Intent(reactContext, CourierForegroundService::class.java).apply {
                action = "ACTION_STOP"
            }
            // The stop request goes through startService, so the running service receives it as a
            // command with ACTION_STOP rather than being stopped directly by the system.
            reactContext.startService(intent)
            promise?.resolve(true)
        } catch (e: Exception) {
            promise?.reject("ERR_STOP_SERVICE", e.message, e)
        }
    }

    @ReactMethod
    fun isServiceRunning(promise: Promise?) {
        // The answer comes from CourierForegroundService's own static state, not from a query to
        // the system.
        promise?.resolve(CourierForegroundService.isServiceRunning())
    }

    @ReactMethod
    fun requestBatteryOptimization(promise: Promise?) {
        try {
            val powerManager = reactContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
            val packageName = reactContext.packageName

            // Resolves true only when the exemption dialog is launched; it resolves false when the
            // app is already exempt or no PowerManager is available.
            if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(packageName)) {
                val intent = Intent().apply {
                    action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    data = Uri.parse("package:$packageName")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                // Starting an activity from a non-activity context requires
                // FLAG_ACTIVITY_NEW_TASK, which is why every intent in this module sets it.
                reactContext.startActivity(intent)
                promise?.resolve(true)
            } else {
                promise?.resolve(false)
            }
        } catch (e: Exception) {
            // If the direct request cannot be launched, this opens the general battery
            // optimization list instead; the promise is rejected only when both attempts throw.
            try {
                val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                reactContext.startActivity(intent)
                promise?.resolve(true)
            } catch (fallbackError: Exception) {
                promise?.reject("ERR_BATTERY", fallbackError.message, fallbackError)
            }
        }
    }

    @ReactMethod
    fun isBatteryOptimizationIgnored(promise: Promise?) {
        try {
            val powerManager = reactContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
            val packageName = reactContext.packageName
            // A missing PowerManager or an exception both yield false, so JS treats an unknown
            // state as not exempt.
            val ignored = powerManager?.isIgnoringBatteryOptimizations(packageName) ?: false
            promise?.resolve(ignored)
        } catch (e: Exception) {
            promise?.resolve(false)
        }
    }

    @ReactMethod
    fun openBackgroundLocationSettings(promise: Promise?) {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                // fromParts builds a "package:<name>" URI, which opens this app's own details
                // page.
                data = Uri.fromParts("package", reactContext.packageName, null)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            reactContext.startActivity(intent)
            promise?.resolve(true)
        } catch (e: Exception) {
            promise?.reject("ERR_SETTINGS", e.message, e)
        }
    }


    @ReactMethod
    fun canDrawOverlays(promise: Promise?) {
        try {
            // Errors resolve false instead of rejecting, so JS always gets a boolean back.
            promise?.resolve(Settings.canDrawOverlays(reactContext))
        } catch (e: Exception) {
            promise?.resolve(false)
        }
    }

    @ReactMethod
    fun requestOverlayPermission(promise: Promise?) {
        try {
            // When the permission is already granted, no screen opens but the method still
            // resolves true, so true does not mean a prompt was shown.
            if (!Settings.canDrawOverlays(reactContext)) {
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:${reactContext.packageName}")
                ).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                reactContext.startActivity(intent)
            }
            promise?.resolve(true)
        } catch (e: Exception) {
            try {
                // Without the package URI, this fallback opens the system-wide overlay permission
                // list.
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                reactContext.startActivity(intent)
                promise?.resolve(true)
            } catch (fallbackError: Exception) {
                promise?.reject("ERR_OVERLAY", fallbackError.message, fallbackError)
            }
        }
    }

    @ReactMethod
    fun bringAppToForeground(promise: Promise?) {
        try {
            // SINGLE_TOP and REORDER_TO_FRONT bring an existing MainActivity forward instead of
            // stacking a new instance.
            val launchIntent = Intent(reactContext, MainActivity::class.java).apply {
                action = Intent.ACTION_MAIN
                addCategory(Intent.CATEGORY_LAUNCHER)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            }
            reactContext.startActivity(launchIntent)

            val pm = reactContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
            // The wake lock is taken only when the screen is off.
            if (pm != null && !pm.isInteractive) {
                val wake = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "raldemex:order_alert_wake"
                )
                // A timed acquire releases itself after 4000 ms, so no release call follows;
                // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken.
                wake.acquire(4000L)
            }

            promise?.resolve(true)
        } catch (e: Exception) {
            promise?.reject("ERR_BRING_FOREGROUND", e.message, e)
        }
    }

    @ReactMethod
    fun saveStoredAuth(token: String?, role: String?, courierName: String?, isOnline: Boolean, promise: Promise?) {
        try {
            val prefs: SharedPreferences = reactContext.getSharedPreferences("raldemex_tracking_prefs", Context.MODE_PRIVATE)
            // This overwrites any token set by configureTracking; a null role is stored as
            // "courier".
            prefs.edit()
                .putString("auth_token", token ?: "")
                .putString("courier_role", role ?: "courier")
                .putString("courier_name", courierName ?: "")
                .putBoolean("is_online", isOnline)
                .apply()
            promise?.resolve(true)
        } catch (e: Exception) {
            promise?.reject("ERR_SAVE_AUTH", e.message, e)
        }
    }

    @ReactMethod
    fun getStoredAuth(promise: Promise?) {
        try {
            val prefs: SharedPreferences = reactContext.getSharedPreferences("raldemex_tracking_prefs", Context.MODE_PRIVATE)
            // The elvis fallbacks cover a null stored value; a missing key already returns the
            // given default.
            val token = prefs.getString("auth_token", "") ?: ""
            val role = prefs.getString("courier_role", "courier") ?: "courier"
            val courierName = prefs.getString("courier_name", "") ?: ""
            val isOnline = prefs.getBoolean("is_online", false)

            val result: WritableMap = Arguments.createMap().apply {
                putString("token", token)
                putString("role", role)
                putString("courierName", courierName)
                putBoolean("isOnline", isOnline)
                // hasAuth depends only on the token. After clearStoredAuth, for example, the key
                // is gone, the token reads as "", and hasAuth is false.
                putBoolean("hasAuth", token.isNotEmpty())
            }
            promise?.resolve(result)
        } catch (e: Exception) {
            promise?.reject("ERR_GET_AUTH", e.message, e)
        }
    }

    @ReactMethod
    fun clearStoredAuth(promise: Promise?) {
        try {
            val prefs: SharedPreferences = reactContext.getSharedPreferences("raldemex_tracking_prefs", Context.MODE_PRIVATE)
            // "api_url" is left in place, and "is_online" is written as false rather than removed.
            prefs.edit()
                .remove("auth_token")
                .remove("courier_role")
                .remove("courier_name")
                .putBoolean("is_online", false)
                .apply()
            promise?.resolve(true)
        } catch (e: Exception) {
            promise?.reject("ERR_CLEAR_AUTH", e.message, e)
        }
    }

    companion object {
        /**
         * Stays null until a module is constructed; sendLocationUpdate returns silently while it
         * is null.
         */
        private var instance: CourierTrackingModule? = null

        /**
         * Called from native code and delivered to JS as the "onCourierBackgroundLocation" device
         * event.
         */
        fun sendLocationUpdate(location: Location) {
            try {
                val module = instance ?: return
                val context = module.reactContext
                // With no active React instance there is no JS to receive the event, so the update
                // is dropped.
                if (!context.hasActiveReactInstance()) return

                // All values are sent as doubles; speed is converted so that, for example, 5 m/s
                // becomes 18 km/h.
                val params = Arguments.createMap().apply {
                    putDouble("latitude", location.latitude)
                    putDouble("longitude", location.longitude)
                    putDouble("accuracy", location.accuracy.toDouble())
                    // Location.bearing is in degrees and reads 0 when the fix has no bearing.
                    putDouble("heading", location.bearing.toDouble())
                    // m/s to km/h
                    putDouble("speed", location.speed * 3.6)
                    // Location.time is milliseconds since the epoch, passed as a double because
                    // bridge numbers are doubles.
                    putDouble("timestamp", location.time.toDouble())
                }

                // Any exception is swallowed, so a failed emit never propagates into the caller
                // that supplied the location.
                context
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit("onCourierBackgroundLocation", params)
            } catch (_: Exception) {
            }
        }
    }
}
