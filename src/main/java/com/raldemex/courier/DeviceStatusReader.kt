/*
 * Gathers the device model, Android release, app version and battery state into a DeviceStatus,
 * which is then turned into JSON or into one client string. read is the only method that touches
 * the platform, and clientHeader calls it again on every use. The app-version and battery helpers
 * catch their own failures and fall back to a fixed string or null.
 */
package com.raldemex.courier

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the driver's device status (model, OS, app version, battery).
 * All reads are best-effort — any missing value is simply omitted from the
 * payload rather than failing.
 */
object DeviceStatusReader {

    /**
     * The battery fields stay null when the sticky broadcast is missing or unusable, and toJson
     * then leaves those keys out entirely instead of writing a JSON null.
     */
    data class DeviceStatus(
        val model: String,
        val osVersion: String,
        val appVersion: String,
        val batteryLevel: Int?,   // 0-100, null when unknown
        val isCharging: Boolean?  // null when battery state is unknown
    )

    fun read(context: Context): DeviceStatus {
        val (level, charging) = readBattery(context)
        return DeviceStatus(
            model = deviceModel(),
            osVersion = "Android ${Build.VERSION.RELEASE}",
            appVersion = appVersion(context),
            batteryLevel = level,
            isCharging = charging
        )
    }

    @Throws(JSONException::class)
    fun toJson(status: DeviceStatus): JSONObject = JSONObject().apply {
        put("model", status.model)
        put("osVersion", status.osVersion)
        put("appVersion", status.appVersion)
        status.batteryLevel?.let { put("batteryLevel", it) }
        status.isCharging?.let { put("isCharging", it) }
    }

    /**
     * HTTP-safe version of the status for request headers. Anything outside
     * printable ASCII is stripped and the result is capped at 200 characters.
     */
    fun clientHeader(context: Context): String {
        val status = read(context)
        val raw = "RaldeMexDriver/${status.appVersion} " +
            "(${status.osVersion}; ${status.model})"
        // Every character outside space through tilde is removed first, and only then is the
        // string cut to 200 characters.
        return raw.replace(Regex("[^\\x20-\\x7E]"), "").take(200)
    }

    private fun deviceModel(): String {
        val manufacturer = (Build.MANUFACTURER ?: "").trim()
        val model = (Build.MODEL ?: "").trim()
        // This check avoids doubling the brand: manufacturer Google with model Pixel 7 gives
        // Google Pixel 7, while samsung with Samsung Galaxy keeps just the model. An empty
        // manufacturer always matches.
        val combined = if (model.startsWith(manufacturer, ignoreCase = true)) {
            model
        } else {
            "$manufacturer $model"
        }
        return combined.trim().take(100)
    }

    private fun appVersion(context: Context): String = try {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // A null versionName and a failed lookup both give the same fallback text.
        info.versionName ?: "bilinmiyor"
    } catch (e: Exception) {
        "bilinmiyor"
    }

    private fun readBattery(context: Context): Pair<Int?, Boolean?> = try {
        // A null receiver returns the current sticky broadcast.
        val intent = context.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // The level is scaled to a percentage, so level 45 on scale 50 rounds to 90. A missing or
        // non-positive scale gives null rather than a division by zero.
        val percent = if (level >= 0 && scale > 0) {
            Math.round(level * 100f / scale)
        } else {
            null
        }
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // A value of -1 means the intent or extra was absent, so the state is unknown. A full
        // battery counts as charging.
        val charging = when (status) {
            -1 -> null
            BatteryManager.BATTERY_STATUS_CHARGING,
            BatteryManager.BATTERY_STATUS_FULL -> true
            else -> false
        }
        Pair(percent, charging)
    } catch (e: Exception) {
        Pair(null, null)
    }
}
