package com.raldemex.courier

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class CourierTrackingModuleTest {
    private val host = ReactHost()
    private val prefs = host.app.getSharedPreferences("raldemex_tracking_prefs", Context.MODE_PRIVATE)
    private val powerManager = host.app.getSystemService(PowerManager::class.java)

    private fun nextActivity(): Intent? = shadowOf(host.app).nextStartedActivity

    @Test
    fun `configureTracking stores the token and the url, with defaults for nulls`() {
        assertEquals(true, host.call { configureTracking("tok-1", "http://api.test", it) })
        assertEquals("tok-1", prefs.getString("auth_token", null))
        assertEquals("http://api.test", prefs.getString("api_url", null))

        host.call { configureTracking(null, null, it) }
        assertEquals("", prefs.getString("auth_token", null))
        assertEquals("https://api.tracking-service.example", prefs.getString("api_url", null))
    }

    @Test
    fun `stored auth is saved, read back and cleared`() {
        host.call { saveStoredAuth("tok-2", "courier", "Ayşe", true, it) }
        assertEquals(
            mapOf("token" to "tok-2", "role" to "courier", "courierName" to "Ayşe", "isOnline" to true, "hasAuth" to true),
            host.call { getStoredAuth(it) }
        )

        host.call { clearStoredAuth(it) }
        assertEquals(
            mapOf("token" to "", "role" to "courier", "courierName" to "", "isOnline" to false, "hasAuth" to false),
            host.call { getStoredAuth(it) }
        )
    }

    @Test
    fun `configureTracking and saveStoredAuth share the token, and clearing keeps api_url`() {
        host.call { saveStoredAuth("session-token", "admin", "Ali", true, it) }
        host.call { configureTracking("tracking-token", "http://api.test", it) }
        assertEquals("tracking-token", (host.call { getStoredAuth(it) } as Map<*, *>)["token"])

        host.call { clearStoredAuth(it) }
        assertFalse(prefs.contains("auth_token"))
        assertEquals("http://api.test", prefs.getString("api_url", null))
    }

    @Test
    fun `battery optimisation opens the exemption prompt for the app`() {
        assertEquals(false, host.call { isBatteryOptimizationIgnored(it) })
        assertEquals(true, host.call { requestBatteryOptimization(it) })
        val intent = nextActivity()!!
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.action)
        assertEquals("package:com.raldemex.courier", intent.dataString)
    }

    @Test
    fun `battery optimisation resolves false when already exempt`() {
        shadowOf(powerManager).setIgnoringBatteryOptimizations("com.raldemex.courier", true)
        assertEquals(true, host.call { isBatteryOptimizationIgnored(it) })
        assertEquals(false, host.call { requestBatteryOptimization(it) })
        assertNull(nextActivity())
    }

    @Test
    fun `background location settings open the app's details`() {
        assertEquals(true, host.call { openBackgroundLocationSettings(it) })
        val intent = nextActivity()!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:com.raldemex.courier", intent.dataString)
    }

    @Test
    fun `overlay permission is asked for only while missing`() {
        assertEquals(false, host.call { canDrawOverlays(it) })
        assertEquals(true, host.call { requestOverlayPermission(it) })
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextActivity()!!.action)

        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, host.call { canDrawOverlays(it) })
        assertEquals(true, host.call { requestOverlayPermission(it) })
        assertNull(nextActivity())
    }

    @Test
    fun `bringAppToForeground starts MainActivity and wakes the screen only when off`() {
        assertEquals(true, host.call { bringAppToForeground(it) })
        assertEquals(MainActivity::class.java.name, nextActivity()!!.component!!.className)
        assertNull(ShadowPowerManager.getLatestWakeLock())

        shadowOf(powerManager).setIsInteractive(false)
        host.call { bringAppToForeground(it) }
        assertTrue(ShadowPowerManager.getLatestWakeLock()!!.isHeld)
    }
}
