/*
 * Checks a server for a newer app release and offers it in a dialog that opens the download in the
 * browser. check() fetches JSON on one background thread, asks AppReleasePolicy.newer whether it
 * describes a newer build than BuildConfig.VERSION_CODE, and posts the result to the main looper,
 * which stores it in pending. presentPending() shows pending only when the activity can take a
 * dialog and the version was not already shown or deferred. close() ends the instance for good.
 */
package br.com.mitatra.entregador

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * mayPrompt gates automatic prompts only; a manual check shows its dialog regardless.
 */
class AppUpdates(
    private val activity: Activity,
    private val mayPrompt: () -> Boolean
) {
    /**
     * endpoint records where the release came from, so a result is dropped once the configured
     * base changes.
     */
    private data class Release(
        val code: Int,
        val name: String,
        val notes: String,
        val url: String,
        val endpoint: String
    )

    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val prefs = activity.getSharedPreferences("letsgo_updates", Context.MODE_PRIVATE)

    /**
     * busy blocks overlapping requests; it is cleared on the main thread when the result arrives.
     */
    private var busy = false
    private var closed = false
    private var pending: Release? = null
    private var dialog: AlertDialog? = null
    /**
     * Version code already prompted automatically in this instance; 0 means none.
     */
    private var shownCode = 0
    /**
     * Starting one interval in the past lets the first automatic check through: at now = 1,000,
     * 1,000 - (-21,600,000) passes the throttle.
     */
    private var lastAttempt = -CHECK_INTERVAL
    private var lastEndpoint = ""

    fun check(manual: Boolean = false) {
        if (closed || busy) return
        val endpoint = Api.base(activity)
        if (!Endpoint.valid(endpoint)) {
            if (manual) tell("Configure a conexão da Zoomer para verificar atualizações.")
            return
        }
        val now = SystemClock.elapsedRealtime()
        // Within six hours on the same endpoint, automatic checks only re-offer the stored
        // release; manual checks and endpoint changes always query.
        if (!manual && endpoint == lastEndpoint && now - lastAttempt < CHECK_INTERVAL) {
            presentPending()
            return
        }
        busy = true
        lastAttempt = now
        lastEndpoint = endpoint
        if (manual) tell("Verificando nova versão…")
        worker.execute {
            var release: Release? = null
            var failed = false
            try {
                val connection = URL("$endpoint?api=app-release")
                    .openConnection() as HttpURLConnection
                try {
                    // A redirect comes back as 3xx and fails the 200 check below.
                    connection.instanceFollowRedirects = false
                    connection.connectTimeout = 7_000
                    connection.readTimeout = 7_000
                    connection.setRequestProperty("Accept", "application/json")
                    // Any other status throws here and is reported as a failed check.
                    require(connection.responseCode == 200)
                    val payload = connection.inputStream.use { input ->
                        input.readNBytesCompat(16_384)
                    }
                    val remote = JSONObject(String(payload, Charsets.UTF_8))
                    val update = AppReleasePolicy.newer(
                        remote,
                        activity.packageName,
                        BuildConfig.VERSION_CODE
                    )
                    // The download link is built from the endpoint, not from the JSON.
                    release = update?.let {
                        Release(
                            it.code,
                            it.name,
                            it.notes,
                            "$endpoint?baixar=entregador",
                            endpoint
                        )
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (_: Exception) {
                // Network, status, size and JSON errors all land here, leaving release null.
                failed = true
            }
            main.post {
                if (closed || activity.isFinishing || activity.isDestroyed) return@post
                busy = false
                // Endpoint changed while the request ran, so the answer is discarded.
                if (Api.base(activity) != endpoint) return@post
                if (failed) {
                    if (manual) {
                        tell("Não foi possível verificar agora. Confira a conexão e tente novamente.")
                    }
                    return@post
                }
                if (release == null) {
                    // No newer version clears any offer stored earlier.
                    pending = null
                    if (manual) tell("Seu aplicativo está atualizado (${BuildConfig.VERSION_NAME}).")
                    return@post
                }
                pending = release
                if (manual) {
                    // Resetting shownCode lets a manual check show a version already prompted.
                    shownCode = 0
                    presentPending(manual = true)
                } else {
                    presentPending()
                }
            }
        }
    }

    fun presentPending(manual: Boolean = false) {
        val release = pending ?: return
        if (
            closed ||
            activity.isFinishing ||
            activity.isDestroyed ||
            !activity.hasWindowFocus() ||
            (!manual && !mayPrompt()) ||
            dialog?.isShowing == true
        ) {
            return
        }
        // A release fetched from another endpoint no longer applies and is forgotten.
        if (Api.base(activity) != release.endpoint) {
            pending = null
            return
        }
        // "Mais tarde" silences the same version for one day
        val deferredForDay = prefs.getInt("deferred_code", 0) == release.code &&
            System.currentTimeMillis() - prefs.getLong("deferred_at", 0L) in 0 until DAY
        if (!manual && (shownCode == release.code || deferredForDay)) return
        // Recorded before showing, so later automatic calls do not repeat the same version.
        shownCode = release.code

        val details = release.notes.ifBlank { "Melhorias e correções para o aplicativo." }
        dialog = AlertDialog.Builder(activity)
            .setTitle("Nova versão disponível")
            .setMessage(
                "Zoomer Entregador ${release.name}\n\n$details\n\n" +
                    "O download será aberto no navegador. Depois de baixar, abra o APK e confirme a instalação no Android."
            )
            .setPositiveButton("Baixar atualização") { _, _ ->
                try {
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(release.url))
                    )
                } catch (_: Exception) {
                    tell("Não foi possível abrir o navegador para baixar a atualização.")
                }
            }
            .setNegativeButton("Mais tarde") { _, _ ->
                prefs.edit()
                    .putInt("deferred_code", release.code)
                    .putLong("deferred_at", System.currentTimeMillis())
                    .apply()
            }
            .create()
            .also { it.setOnDismissListener { dialog = null } }
            .also {
                it.show()
                // Styled after show(), once the dialog's buttons exist.
                it.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Ui.dark)
            }
    }

    /**
     * pending is kept, but shownCode already matches it, so only a manual check shows it again.
     */
    fun pause() {
        dialog?.dismiss()
    }

    /**
     * closed is set first so results still in flight return early; queued posts are removed and
     * the worker is interrupted, so the instance cannot be reused.
     */
    fun close() {
        closed = true
        dialog?.dismiss()
        pending = null
        main.removeCallbacksAndMessages(null)
        worker.shutdownNow()
    }

    private fun tell(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Reads 1,024-byte chunks and throws once the total would pass limit: with 16,384, sixteen
     * full chunks fit and one more byte fails.
     */
    private fun InputStream.readNBytesCompat(limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            require(output.size() + read <= limit)
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    companion object {
        private const val CHECK_INTERVAL = 6 * 60 * 60 * 1000L
        private const val DAY = 24 * 60 * 60 * 1000L
    }
}
