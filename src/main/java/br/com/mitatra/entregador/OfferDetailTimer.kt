/*
 * Drives the offer detail countdown ring every 100 ms; at the end it zeroes the ring, disables
 * accept and decline, and shows a deadline message.
 */
package br.com.mitatra.entregador

import android.os.CountDownTimer
import android.widget.Button

class OfferDetailTimer internal constructor(
    remaining: Long,
    private val clock: CountdownRing,
    private val accept: Button,
    private val decline: Button,
    private val host: MainActivity
) : CountDownTimer(remaining, 100) {
    override fun onTick(ms: Long) {
        clock.left = ms
        // Setting left alone does not redraw the ring; invalidate is needed.
        clock.invalidate()
    }
    override fun onFinish() {
        clock.left = 0
        clock.invalidate()
        accept.isEnabled = false
        decline.isEnabled = false
        host.message("Prazo encerrado. Consulte os próximos chamados.")
    }
}
