/*
 * Draws a fifteen-second countdown: a grey ring, an orange arc that shrinks clockwise from the top
 * as left falls, and the remaining seconds as text. The caller sets left in milliseconds and must
 * invalidate the view to redraw.
 */
package br.com.mitatra.entregador

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

class CountdownRing(c: Context) : View(c) {
    var left = 15_000L

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = Ui.dp(context, 4).toFloat()
            color = Ui.edge
        }
        val r = RectF(8f, 8f, width - 8f, height - 8f)
        canvas.drawOval(r, p)
        p.color = Ui.orange
        // Clamped, so values above 15,000 or below 0 draw a full or empty arc.
        val fraction = (left / 15_000f).coerceIn(0f, 1f)
        canvas.drawArc(r, -90f, 360f * fraction, false, p)
        p.style = Paint.Style.FILL
        p.color = Ui.ink
        p.typeface =
            Typeface.create("sans-serif-medium", Typeface.NORMAL)
        p.textAlign = Paint.Align.CENTER
        p.textSize = Ui.dp(context, 25).toFloat()
        // Rounds up: 14,001 ms shows 15 and 1 ms shows 1, reaching 00 only at zero.
        val seconds = (left + 999) / 1000
        canvas.drawText(
            "00:${seconds.toString().padStart(2, '0')}",
            width / 2f,
            height / 2f - (p.ascent() + p.descent()) / 2,
            p
        )
        contentDescription = "Prazo: $seconds segundos"
    }
}
