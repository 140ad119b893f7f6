/*
 * Shows the home screen's GPS status label and rechecks it every five seconds while the same home
 * view is on screen.
 */
package br.com.mitatra.entregador

import android.content.Context
import android.widget.TextView

class DashboardGpsUpdater internal constructor(
    private val activity: MainActivity,
    private val generation: Long,
    private val gpsView: TextView
) : Runnable {
    override fun run() {
        // Returning here ends the loop, because only the last line reposts; a changed viewVersion
        // retires runnables left over from an older view.
        if (activity.isDestroyed || activity.screen != "home" || activity.viewVersion != generation) return
        val prefs = activity.getSharedPreferences("letsgo_config", Context.MODE_PRIVATE)
        val sentAt = prefs.getLong("gps_sent_at", 0L)
        gpsView.text = when {
            !activity.online -> "Localização pausada"
            !activity.locationGranted() -> "Permissão de localização pendente"
            System.currentTimeMillis() - sentAt < 30_000L -> "● GPS ativo"
            else -> "Aguardando posição do GPS"
        }
        activity.handler.postDelayed(this, 5_000)
    }
}
