/*
 * Build constants: server address, version name and code, debug flag.
 */
package br.com.mitatra.entregador

object BuildConfig {
    const val LETSGO_API_URL = "https://api.zoomer.example/index.php"
    const val VERSION_NAME = "2.0.5"
    const val VERSION_CODE = 55
    const val DEBUG = false
}
