/*
 * Decides whether a new-order alert should sound and then plays one bundled tone as an alarm.
 * playForOrder is the gate: orders with an id are deduplicated through markOrderAlerted, and
 * id-less requests need the foreground activity and a cooldown since the last alert. startPlayback
 * keeps at most one MediaPlayer active, and release clears it on completion or error. All of these
 * share the object's lock over the id set, timestamp and activePlayer.
 */
package com.raldemex.courier

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.SystemClock

/**
 * Plays the new-order alert tone.
 *
 * A single [MediaPlayer] is tracked at a time so the tone never overlaps
 * itself: a new request while the tone is still playing is ignored until the
 * current playback finishes.
 *
 * Alerting is tracked per order id so the same order is played only once.
 * Anonymous calls (no order id) are only honoured while [MainActivity] is in
 * the foreground and are limited by a cooldown.
 */
object OrderAlertPlayer {

    private const val MAX_TRACKED_ORDER_IDS = 200

    /** Minimum interval between alerts that carry no order id. */
    private const val ANONYMOUS_ALERT_COOLDOWN_MS = 15_000L

    private var activePlayer: MediaPlayer? = null

    private var lastAlertAtMs: Long = 0L

    /**
     * Insertion order makes first() the oldest id, which is evicted once the set passes 200
     * entries.
     */
    private val alertedOrderIds = LinkedHashSet<String>()

    /** Records [orderId] as alerted; returns false if it already was. */
    @Synchronized
    fun markOrderAlerted(orderId: String): Boolean {
        if (!alertedOrderIds.add(orderId)) return false
        if (alertedOrderIds.size > MAX_TRACKED_ORDER_IDS) {
            alertedOrderIds.remove(alertedOrderIds.first())
        }
        // Alerts for an order also start the cooldown for anonymous alerts.
        lastAlertAtMs = SystemClock.elapsedRealtime()
        return true
    }

    /** Plays the alert if it has not already been played for [orderId]. */
    @Synchronized
    fun playForOrder(context: Context, orderId: String?): Boolean {
        val trackedId = orderId?.takeIf { it.isNotBlank() }
        if (trackedId != null) {
            if (!markOrderAlerted(trackedId)) return false
        } else {
            if (!MainActivity.isInForeground()) return false
            val now = SystemClock.elapsedRealtime()
            // Zero means no alert has played yet. A last alert at 10,000 ms and now at 20,000 ms
            // is a 10,000 ms gap, under 15,000, so the call returns false. The slot is claimed
            // even if playback then fails.
            if (lastAlertAtMs != 0L && now - lastAlertAtMs < ANONYMOUS_ALERT_COOLDOWN_MS) return false
            lastAlertAtMs = now
        }
        return startPlayback(context)
    }

    private fun startPlayback(context: Context): Boolean {
        // Reentrancy guard: ignore if a tone is already playing.
        val existing = activePlayer
        if (existing != null) {
            val stillPlaying = try {
                existing.isPlaying
            } catch (e: Exception) {
                false
            }
            if (stillPlaying) return false
            release(existing)
        }

        return try {
            val appContext = context.applicationContext
            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            val audioManager =
                appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            val sessionId = audioManager?.generateAudioSessionId()
                ?: AudioManager.AUDIO_SESSION_ID_GENERATE
            val player = MediaPlayer.create(
                appContext,
                R.raw.order_alert,
                attributes,
                sessionId
            ) ?: return false

            player.setOnCompletionListener { finished -> release(finished) }
            // Returning true marks the error as handled, so the completion listener does not also
            // run.
            player.setOnErrorListener { errored, _, _ ->
                release(errored)
                true
            }

            activePlayer = player
            player.start()
            true
        } catch (e: Exception) {
            false
        }
    }

    @Synchronized
    private fun release(player: MediaPlayer) {
        // The identity check stops a late callback from an old player from clearing a newer active
        // one.
        if (activePlayer === player) {
            activePlayer = null
        }
        try {
            player.release()
        } catch (e: Exception) {
            // ignore
        }
    }
}
