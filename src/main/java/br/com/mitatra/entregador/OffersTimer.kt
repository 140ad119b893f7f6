/*
 * Shows the seconds left on the offers button once per second, then disables it when time runs
 * out.
 */
package br.com.mitatra.entregador

import android.os.CountDownTimer
import android.widget.Button

class OffersTimer internal constructor(remaining: Long, private val btn: Button) : CountDownTimer(remaining, 1_000) {
    /**
     * Adding 999 rounds up: 2,001 ms shows 3s, 1 ms shows 1s.
     */
    override fun onTick(ms: Long) { btn.text = "Ver chamado · ${(ms + 999) / 1_000}s" }
    override fun onFinish() {
        btn.text = "Prazo encerrado"
        btn.isEnabled = false
    }
}
