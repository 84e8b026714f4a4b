package com.raldemex.courier

import android.os.Looper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OrderAlertPlayerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun giveTheToneALength() {
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(400, 0) }
    }

    /** Lets the clock run, so the tone that plays finishes and releases its player. */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun `the tone plays once per order id`() {
        assertTrue(OrderAlertPlayer.playForOrder(app, "order-1"))
        advance(1)
        assertFalse(OrderAlertPlayer.playForOrder(app, "order-1"))
        assertTrue(OrderAlertPlayer.playForOrder(app, "order-2"))
        advance(1)
    }

    @Test
    fun `an alert without id needs MainActivity in front and waits out the cooldown`() {
        advance(16)
        assertFalse(OrderAlertPlayer.playForOrder(app, null))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(OrderAlertPlayer.playForOrder(app, " "))
        advance(14)
        assertFalse(OrderAlertPlayer.playForOrder(app, null))
        advance(1)
        assertTrue(OrderAlertPlayer.playForOrder(app, null))

        advance(16)
        assertTrue(OrderAlertPlayer.playForOrder(app, "order-3"))
        advance(1)
        assertFalse(OrderAlertPlayer.playForOrder(app, null))
        activity.pause()
    }
}
