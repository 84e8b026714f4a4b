package com.raldemex.courier

import android.content.Intent
import android.os.BatteryManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class DeviceStatusReaderTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun device() {
        ShadowBuild.setManufacturer("Google")
        ShadowBuild.setModel("Pixel 7")
        ShadowBuild.setVersionRelease("15")
    }

    private fun battery(vararg extras: Pair<String, Int>) =
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).apply { extras.forEach { putExtra(it.first, it.second) } })

    @Test
    fun `reads the device, gives it as JSON and as the client header`() {
        battery(
            BatteryManager.EXTRA_LEVEL to 45,
            BatteryManager.EXTRA_SCALE to 50,
            BatteryManager.EXTRA_STATUS to BatteryManager.BATTERY_STATUS_FULL
        )
        val status = DeviceStatusReader.read(app)
        assertEquals(
            DeviceStatusReader.DeviceStatus("Google Pixel 7", "Android 15", "bilinmiyor", 90, true),
            status
        )
        val json = DeviceStatusReader.toJson(status)
        assertEquals(90, json.getInt("batteryLevel"))
        assertTrue(json.getBoolean("isCharging"))
        assertEquals("RaldeMexDriver/bilinmiyor (Android 15; Google Pixel 7)", DeviceStatusReader.clientHeader(app))
    }

    @Test
    fun `unknown battery fields are left out`() {
        battery(BatteryManager.EXTRA_LEVEL to 45)
        val status = DeviceStatusReader.read(app)
        assertNull(status.batteryLevel)
        assertNull(status.isCharging)
        val json = DeviceStatusReader.toJson(status)
        assertFalse(json.has("batteryLevel"))
        assertFalse(json.has("isCharging"))
        assertEquals("Google Pixel 7", json.getString("model"))
    }

    @Test
    fun `the header keeps printable ASCII only and at most 200 characters`() {
        ShadowBuild.setModel("Redmi™ Not 13")
        assertEquals("RaldeMexDriver/bilinmiyor (Android 15; Google Redmi Not 13)", DeviceStatusReader.clientHeader(app))

        ShadowBuild.setVersionRelease("ü" + "9".repeat(300))
        val header = DeviceStatusReader.clientHeader(app)
        assertEquals(200, header.length)
        assertTrue(header.startsWith("RaldeMexDriver/bilinmiyor (Android 999"))
    }
}
