package com.raldemex.courier

import android.location.Location
import android.location.LocationManager
import com.facebook.react.bridge.WritableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import trackingapi.TrackingApiServer

@RunWith(RobolectricTestRunner::class)
class CourierForegroundServiceTest {
    private val host = ReactHost()
    private val api = TrackingApiServer()
    private var service: ServiceController<CourierForegroundService>? = null

    @After
    fun tearDown() {
        service?.destroy()
        api.close()
    }

    private fun startService(title: String? = "Shift", body: String? = "Tracking") {
        host.call { startForegroundService(title, body, it) }
        service = host.startSentService()
    }

    private fun fix(latitude: Double = 41.0) = host.deliverFix(latitude, 29.0)

    @Test
    fun `a fix reaches the JS side and the tracking API`() {
        host.call { configureTracking("tok-1", api.url, it) }
        startService()
        fix()

        val (name, data) = host.events.single()
        assertEquals("onCourierBackgroundLocation", name)
        assertEquals(36.0, (data as WritableMap)["speed"] as Double, 0.001)
        val kept = api.awaitKept().getJSONObject(0)
        assertEquals("tok-1", kept.getString("token"))
        assertEquals(DeviceStatusReader.clientHeader(host.app), kept.getString("userAgent"))
        val body = kept.getJSONObject("body")
        assertEquals(41.0, body.getDouble("latitude"), 0.0)
        assertEquals(36.0, body.getDouble("speed"), 0.001)
        assertEquals("Android 15", body.getJSONObject("device").getString("osVersion"))
    }

    @Test
    fun `after stop no fix is delivered and the service has stopped`() {
        startService()
        host.call { stopForegroundService(it) }
        service!!.withIntent(shadowOf(host.app).nextStartedService).startCommand(0, 2)
        fix()

        assertTrue(host.events.isEmpty())
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        assertTrue(shadowOf(service!!.get()).isForegroundStopped)
    }

    @Test
    fun `the service runs between start and stop`() {
        assertEquals(false, host.call { isServiceRunning(it) })
        startService()
        assertEquals(true, host.call { isServiceRunning(it) })
        service!!.destroy()
        service = null
        assertEquals(false, host.call { isServiceRunning(it) })
    }

    @Test
    fun `null title and body give the default notification`() {
        startService(null, null)
        val notification = shadowOf(service!!.get()).lastForegroundNotification
        assertEquals("RaldeMex • Mesai Aktif", shadowOf(notification).contentTitle)
        assertEquals(
            "Canlı konumunuz işletme ve sipariş takibi için arka planda izleniyor.",
            shadowOf(notification).contentText
        )
    }

    @Test
    fun `without a stored token a fix is sent to the JS side only`() {
        host.call { configureTracking(null, api.url, it) }
        startService()
        fix()
        assertEquals(1, host.events.size)

        host.call { configureTracking("tok-2", api.url, it) }
        fix(latitude = 42.0)
        val kept = api.awaitKept()
        assertEquals(42.0, kept.getJSONObject(0).getJSONObject("body").getDouble("latitude"), 0.0)
        // Uploads run in order, so a refused upload of the first fix would be logged by now.
        assertTrue(ShadowLog.getLogsForTag("CourierForegroundSvc").none { "401" in it.msg })
    }

    @Test
    fun `no event reaches JS once its instance has ended`() {
        host.context.deactivate()
        CourierTrackingModule.sendLocationUpdate(Location(LocationManager.GPS_PROVIDER))
        assertTrue(host.events.isEmpty())
    }
}
