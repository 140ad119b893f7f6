/*
 * Draws one rounded bar per labelled value, scaled to the largest value (at least 1), with the
 * label below and the amount above.
 */
package br.com.mitatra.entregador

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

class ServicesChart(c: Context, private val days: List<Pair<String, Float>>) : View(c) {
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val max = (days.maxOfOrNull { it.second } ?: 1f).coerceAtLeast(1f)
        // Each entry gets an equal slot and its bar is inset 18% on each side: width 700 with 7
        // entries gives slots of 100 and bars from 18 to 82.
        val gap = width.toFloat() / days.size.coerceAtLeast(1)
        val bottom = height - Ui.dp(context, 28); val top = Ui.dp(context, 30).toFloat()
        days.forEachIndexed { i, (label, value) ->
            val left = i * gap + gap * .18f; val right = (i + 1) * gap - gap * .18f
            val y = bottom - (bottom - top) * (value / max)
            paint.color = Ui.dark; canvas.drawRoundRect(left, y, right, bottom.toFloat(), 5f, 5f, paint)
            paint.textSize = Ui.dp(context, 10).toFloat(); paint.textAlign = Paint.Align.CENTER; paint.color = Ui.muted
            canvas.drawText(label, (left + right) / 2, height - Ui.dp(context, 8).toFloat(), paint)
            canvas.drawText(Ui.money(value.toString()), (left + right) / 2, y - Ui.dp(context, 5), paint)
        }
    }
}
