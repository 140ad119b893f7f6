/*
 * Draws a four-step delivery tracker: a line with one circle per stage, filled and checked up to
 * the stage the state string reaches, and a label under each. One Paint is reused, so every draw
 * sets the style, colour and size it needs.
 */
package br.com.mitatra.entregador

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

class DeliveryProgress(
    c: Context,
    private val state: String
) : View(c) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val d = resources.displayMetrics.density
        val pad = 24f * d
        // Three gaps between four points: width 360 px at density 1 gives pad 24, step 104 and x =
        // 24, 128, 232, 336.
        val step = (width - pad * 2) / 3f
        val line = 14f * d
        // completed and returning fill all four steps, picked_up the first three, and any other
        // state only the first, since index 0 is never above active.
        val active = when (state) {
            "completed" -> 3
            "returning" -> 3
            "picked_up" -> 2
            else -> 0
        }

        p.strokeWidth = 1.5f * d
        p.color = Ui.edge
        canvas.drawLine(pad, line, width - pad, line, p)
        val labels = listOf("Aceita", "Coleta", "Entrega", "Retorno")
        labels.forEachIndexed { index, label ->
            val x = pad + index * step
            p.style = Paint.Style.FILL
            p.color = if (index <= active) Ui.dark else Color.WHITE
            canvas.drawCircle(x, line, 6f * d, p)
            p.style = Paint.Style.STROKE
            p.color = if (index <= active) Ui.dark else Ui.muted
            canvas.drawCircle(x, line, 6f * d, p)
            if (index <= active) {
                p.color = Color.WHITE
                p.strokeWidth = 1.5f * d
                // Two strokes form a small check mark inside the filled circle.
                canvas.drawLine(x - 3 * d, line, x - 1 * d, line + 2 * d, p)
                canvas.drawLine(x - 1 * d, line + 2 * d, x + 3 * d, line - 3 * d, p)
            }
            p.style = Paint.Style.FILL
            p.color = Ui.muted
            // scaledDensity makes the labels follow the user's font scale, while positions use
            // density only.
            p.textSize = 11f * resources.displayMetrics.scaledDensity
            p.textAlign = Paint.Align.CENTER
            p.typeface = Ui.font(context)
            canvas.drawText(label, x, 40f * d, p)
        }
    }
}
