/*
 * Draws a small stroked icon inside a custom View, choosing the shape from the kind string each
 * time onDraw runs. onDraw insets the canvas and scales it so shapes are written in 24x24 grid
 * coordinates, then restores the canvas afterwards. Most kinds are built from the drawLine
 * polyline helper plus rounded rectangles, circles, arcs and paths, all stroked with one paint in
 * the current color; whatsapp instead paints a drawable resource, and any unknown kind falls back
 * to a chevron.
 */
package br.com.mitatra.entregador

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/**
 * kind picks the shape; color is read on every onDraw, so a changed value shows on the next
 * redraw.
 */
class Icon(context: Context, private val kind: String, var color: Int = Ui.ink) : View(context) {

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Saving the matrix lets the closing restore undo the translate and scale, so drawing done
        // after this view is unaffected.
        canvas.save()
        // Insets 18% per side, leaving 64% of each dimension: on a 100px view the icon spans
        // 18..82px.
        canvas.translate(width * 0.18f, height * 0.18f)
        // Shapes are drawn on a 24x24 grid
        canvas.scale(width * 0.64f / 24f, height * 0.64f / 24f)
        // strokeWidth is in grid units, so it scales with the view: 1.7 × 2.67 ≈ 4.5px at 100px.
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = this@Icon.color
            style = Paint.Style.STROKE
            strokeWidth = 1.7f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        // user and account, and navigate and brand, draw identical shapes.
        when (kind) {
            "home" -> {
                drawLine(canvas, p, 2f, 10f, 12f, 2f, 22f, 10f)
                drawLine(canvas, p, 5f, 9f, 5f, 22f, 10f, 22f, 10f, 15f, 14f, 15f, 14f, 22f, 19f, 22f, 19f, 9f)
            }
            "orders", "box" -> {
                drawLine(canvas, p, 3f, 6f, 12f, 2f, 21f, 6f, 21f, 18f, 12f, 22f, 3f, 18f, 3f, 6f, 12f, 10f, 21f, 6f)
                drawLine(canvas, p, 12f, 10f, 12f, 22f)
                drawLine(canvas, p, 7f, 4f, 16f, 8f)
            }
            "store" -> {
                drawLine(canvas, p, 2f, 8f, 5f, 2f, 19f, 2f, 22f, 8f, 2f, 8f)
                drawLine(canvas, p, 4f, 9f, 4f, 22f, 20f, 22f, 20f, 9f)
                drawLine(canvas, p, 9f, 22f, 9f, 14f, 15f, 14f, 15f, 22f)
            }
            "attach" -> {
                val path = Path().apply {
                    moveTo(8f, 15f); lineTo(17f, 6f)
                    // Control points such as 26 and -3 fall outside 0..24, so this curve can reach
                    // into the inset margin.
                    cubicTo(21f, 2f, 26f, 7f, 22f, 11f); lineTo(10f, 23f)
                    cubicTo(4f, 29f, -3f, 21f, 3f, 15f); lineTo(15f, 3f)
                }
                canvas.drawPath(path, p)
            }
            "card" -> {
                canvas.drawRoundRect(2f, 3f, 22f, 21f, 2f, 2f, p)
                drawLine(canvas, p, 2f, 8f, 22f, 8f)
                drawLine(canvas, p, 6f, 16f, 11f, 16f)
            }
            "pix" -> {
                val path = Path().apply { moveTo(12f, 2f); lineTo(22f, 12f); lineTo(12f, 22f); lineTo(2f, 12f); close() }
                canvas.drawPath(path, p)
                drawLine(canvas, p, 6f, 8f, 10f, 12f); drawLine(canvas, p, 10f, 12f, 6f, 16f)
                drawLine(canvas, p, 18f, 8f, 14f, 12f); drawLine(canvas, p, 14f, 12f, 18f, 16f)
            }
            "navigate" -> {
                drawLine(canvas, p, 5f, 19f, 19f, 5f, 8f, 5f)
                drawLine(canvas, p, 19f, 5f, 19f, 16f)
            }
            "offers" -> {
                canvas.drawRoundRect(5f, 4f, 20f, 22f, 2f, 2f, p)
                canvas.drawRoundRect(9f, 1f, 16f, 6f, 1f, 1f, p)
                drawLine(canvas, p, 9f, 11f, 16f, 11f)
                drawLine(canvas, p, 9f, 16f, 16f, 16f)
            }
            "server" -> {
                canvas.drawRoundRect(2f, 2f, 22f, 10f, 2f, 2f, p)
                canvas.drawRoundRect(2f, 14f, 22f, 22f, 2f, 2f, p)
                drawLine(canvas, p, 6f, 6f, 8f, 6f)
                drawLine(canvas, p, 6f, 18f, 8f, 18f)
            }
            "pin" -> {
                val path = Path().apply {
                    // Two cubics from the bottom tip (12,23) meet at the top (12,1), forming the
                    // pin's teardrop.
                    moveTo(12f, 23f); cubicTo(-5f, 5f, 6f, -3f, 12f, 1f); cubicTo(28f, -3f, 29f, 7f, 12f, 23f)
                }
                canvas.drawPath(path, p)
                canvas.drawCircle(12f, 8f, 3f, p)
            }
            "check" -> drawLine(canvas, p, 3f, 12f, 9f, 18f, 21f, 5f)
            "user" -> { canvas.drawCircle(12f, 6f, 4f, p); canvas.drawRoundRect(3f, 14f, 21f, 22f, 5f, 5f, p) }
            "bell" -> {
                drawLine(canvas, p, 4f, 17f, 6f, 13f, 6f, 8f, 8f, 4f, 16f, 4f, 18f, 8f, 18f, 13f, 20f, 17f, 4f, 17f)
                // Angles are degrees clockwise from three o'clock, so 0 to 180 sweeps the lower
                // half, the clapper.
                canvas.drawArc(9f, 17f, 15f, 23f, 0f, 180f, false, p)
            }
            "lock" -> {
                canvas.drawRoundRect(4f, 10f, 20f, 23f, 2f, 2f, p)
                // Start 180 with sweep 180 traces the top half of the oval, the shackle.
                canvas.drawArc(7f, 1f, 17f, 16f, 180f, 180f, false, p); drawLine(canvas, p, 12f, 15f, 12f, 19f)
            }
            "clock" -> { canvas.drawCircle(12f, 12f, 10f, p); drawLine(canvas, p, 12f, 5f, 12f, 12f, 17f, 15f) }
            "calendar" -> {
                canvas.drawRoundRect(2f, 4f, 22f, 22f, 2f, 2f, p)
                drawLine(canvas, p, 2f, 10f, 22f, 10f); drawLine(canvas, p, 7f, 1f, 7f, 7f); drawLine(canvas, p, 17f, 1f, 17f, 7f)
            }
            "power" -> { canvas.drawArc(3f, 3f, 21f, 22f, -45f, 270f, false, p); drawLine(canvas, p, 12f, 1f, 12f, 11f) }
            "account" -> { canvas.drawCircle(12f, 6f, 4f, p); canvas.drawRoundRect(3f, 14f, 21f, 22f, 5f, 5f, p) }
            "support" -> {
                canvas.drawArc(3f, 2f, 21f, 23f, 180f, 180f, false, p)
                canvas.drawRoundRect(2f, 10f, 6f, 19f, 2f, 2f, p)
                canvas.drawRoundRect(18f, 10f, 22f, 19f, 2f, 2f, p)
                drawLine(canvas, p, 20f, 19f, 17f, 23f, 12f, 23f)
            }
            "whatsapp" -> {
                // !! throws if getDrawable returns null; bounds 0..24 place the logo on the same
                // grid as the strokes.
                val logo = context.getDrawable(R.drawable.ic_whatsapp)!!
                logo.setBounds(0, 0, 24, 24)
                logo.draw(canvas)
            }
            "mail" -> {
                canvas.drawRoundRect(2f, 4f, 22f, 20f, 2f, 2f, p)
                drawLine(canvas, p, 2f, 5f, 12f, 13f, 22f, 5f)
            }
            "wifi" -> {
                // Both arcs run from 220 to 320 degrees, an upper sector, nested above the dot at
                // (12,20).
                canvas.drawArc(1f, 3f, 23f, 22f, 220f, 100f, false, p)
                canvas.drawArc(5f, 8f, 19f, 21f, 220f, 100f, false, p)
                canvas.drawCircle(12f, 20f, 1f, p)
            }
            "info" -> { canvas.drawCircle(12f, 12f, 10f, p); drawLine(canvas, p, 12f, 11f, 12f, 18f); canvas.drawPoint(12f, 6f, p) }
            "brand" -> { drawLine(canvas, p, 5f, 19f, 19f, 5f, 8f, 5f); drawLine(canvas, p, 19f, 5f, 19f, 16f) }
            "phone" -> {
                val path = Path().apply {
                    moveTo(5f, 2f); lineTo(9f, 7f); lineTo(6f, 10f); quadTo(10f, 17f, 15f, 18f)
                    lineTo(18f, 15f); lineTo(23f, 19f); quadTo(21f, 25f, 15f, 22f); quadTo(1f, 17f, 2f, 5f); close()
                }
                canvas.drawPath(path, p)
            }
            "back" -> { drawLine(canvas, p, 20f, 12f, 3f, 12f, 10f, 5f); drawLine(canvas, p, 3f, 12f, 10f, 19f) }
            "eye" -> {
                val path = Path().apply { moveTo(1f, 12f); quadTo(12f, -1f, 23f, 12f); quadTo(12f, 25f, 1f, 12f) }
                canvas.drawPath(path, p); canvas.drawCircle(12f, 12f, 4f, p)
            }
            "cash" -> { canvas.drawRoundRect(1f, 5f, 23f, 20f, 2f, 2f, p); canvas.drawCircle(12f, 12.5f, 4f, p); drawLine(canvas, p, 4f, 9f, 5f, 9f); drawLine(canvas, p, 19f, 16f, 20f, 16f) }
            else -> drawLine(canvas, p, 8f, 4f, 16f, 12f, 8f, 20f)
        }
        canvas.restore()
    }

    /**
     * Points are read as x,y pairs joined into one open path, so a call needs an even count of at
     * least two; closed outlines repeat the first pair, as the box and bell do.
     */
    private fun drawLine(canvas: Canvas, p: Paint, vararg points: Float) {
        val path = Path().apply {
            moveTo(points[0], points[1])
            var i = 2
            while (i < points.size) { lineTo(points[i], points[i + 1]); i += 2 }
        }
        canvas.drawPath(path, p)
    }
}
