package br.com.mitatra.entregador

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The API address the app is set to (the connection setting, else the one in BuildConfig) and one
 * JSON call to it, `<base>?api=NAME`. call blocks, so it runs off the main thread.
 */
object Api {
    /** An answer other than 2xx, with the message that the server sent. */
    class Refused(message: String, val status: Int) : Exception(message)

    fun base(c: Context): String =
        c.getSharedPreferences("letsgo_config", Context.MODE_PRIVATE).getString("api_url", null) ?: BuildConfig.LETSGO_API_URL

    fun call(c: Context, name: String, token: String, body: JSONObject): JSONObject {
        val connection = URL("${base(c)}?api=$name").openConnection() as HttpURLConnection
        try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            if (token.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer $token")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            val answer = runCatching { JSONObject(stream.bufferedReader().use { it.readText() }) }.getOrDefault(JSONObject())
            if (status !in 200..299) throw Refused(answer.optString("message").ifBlank { "O servidor recusou o pedido ($status)." }, status)
            return answer
        } finally {
            connection.disconnect()
        }
    }
}
