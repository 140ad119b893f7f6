/*
 * Clamps offers to 0–15 s; 20 s with 4,000 ms elapsed leaves 11,000 ms.
 */
package br.com.mitatra.entregador

object OfferWindow {
    fun remainingMillis(seconds: Long, elapsed: Long): Long = (seconds.coerceIn(0, 15) * 1_000 - elapsed.coerceAtLeast(0)).coerceAtLeast(0)
}
