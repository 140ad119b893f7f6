/*
 * Builds the app's views in code from fixed colours, a cached bundled font, dp conversion and
 * factory functions that return configured TextViews, layouts, drawables and buttons. The small
 * factories such as text, column, shape and gradient are combined by the larger ones (card, brand,
 * button), and money formats amounts as Brazilian reais.
 */
package br.com.mitatra.entregador

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale

object Ui {
  val ink = Color.rgb(24, 35, 45)
  val muted = Color.rgb(100, 113, 122)
  val dark = Color.rgb(8, 103, 119)
  val cream = Color.rgb(250, 252, 253)
  val orange = Color.rgb(223, 120, 78)
  val edge = Color.rgb(214, 223, 227)
  val tint = Color.rgb(233, 243, 247)
  /**
   * Marked volatile so a value written on one thread is seen by reads on another.
   */
  @Volatile var activityVisible = false
  private var bundledFont: Typeface? = null

  fun font(c: Context, bold: Boolean = false, italic: Boolean = false): Typeface {
    // The font resource is loaded once and reused, and later calls only derive the bold or italic
    // style from it.
    val base = bundledFont ?: c.resources.getFont(R.font.letsgo_font).also { bundledFont = it }
    return Typeface.create(base, (if (italic) Typeface.ITALIC else Typeface.NORMAL) or (if (bold) Typeface.BOLD else Typeface.NORMAL))
  }
  /**
   * Converts dp to pixels, rounding to the nearest pixel: at density 2.75, 13 dp gives 13 × 2.75 +
   * 0.5 = 36.25, truncated to 36 px.
   */
  fun dp(c: Context, n: Int): Int = (n * c.resources.displayMetrics.density + .5f).toInt()
  fun shape(c: Context, color: Int = Color.WHITE, radius: Int = 12, border: Boolean = true) = GradientDrawable().apply {
    setColor(color); cornerRadius = dp(c, radius).toFloat(); if (border) setStroke(dp(c, 1), edge)
  }
  fun text(c: Context, value: String, size: Float = 16f, bold: Boolean = false, color: Int = ink) = TextView(c).apply {
    text = value; textSize = size; setTextColor(color); typeface = font(c, bold); includeFontPadding = false
  }
  fun column(c: Context, padding: Int = 0) = LinearLayout(c).apply {
    orientation = LinearLayout.VERTICAL; setPadding(dp(c, padding), dp(c, padding), dp(c, padding), dp(c, padding))
  }
  fun gradient(c: Context, radius: Int = 12) = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(Color.rgb(8, 121, 131), Color.rgb(7, 80, 100))).apply {
    cornerRadius = dp(c, radius).toFloat()
  }
  fun card(c: Context) = column(c, 13).apply { background = shape(c); elevation = dp(c, 1).toFloat() }
  fun row(c: Context) = LinearLayout(c).apply { gravity = Gravity.CENTER_VERTICAL }
  fun brand(c: Context, large: Boolean = false) = row(c).apply {
    val logo = Icon(c, "brand", Color.WHITE)
    logo.background = gradient(c, 7)
    addView(logo, LinearLayout.LayoutParams(dp(c, if (large) 64 else 28), dp(c, if (large) 64 else 28)).apply { rightMargin = dp(c, 9) })
    val labels = column(c)
    // The trailing dot of the wordmark is drawn in the accent colour.
    val name = SpannableString("letsgo.").apply { setSpan(ForegroundColorSpan(orange), 6, 7, 0) }
    // The empty placeholder text is replaced by the spanned name so the dot keeps its colour, the
    // size is set again explicitly in sp, and the typeface is swapped for the bold italic variant.
    labels.addView(text(c, "", if (large) 64f else 25f, true, Color.rgb(9, 82, 90)).apply {
      text = name; setTextSize(TypedValue.COMPLEX_UNIT_SP, if (large) 64f else 25f); letterSpacing = -.035f; typeface = font(c, true, true)
    })
    labels.addView(text(c, "ENTREGADOR", if (large) 11f else 8f, true).apply {
      letterSpacing = .2f; setTextSize(TypedValue.COMPLEX_UNIT_SP, if (large) 11f else 8f)
    })
    addView(labels, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
  }
  fun button(c: Context, label: String, primary: Boolean = false, action: () -> Unit) = Button(c).apply {
    text = label; isAllCaps = false; textSize = 14f; typeface = font(c, true); setTextColor(if (primary) Color.WHITE else dark)
    background = if (primary) gradient(c, 9) else shape(c, Color.WHITE, 9)
    // Clearing the tint list and the state animator keeps the theme from recolouring the custom
    // background or adding a press elevation.
    backgroundTintList = null
    stateListAnimator = null
    minHeight = dp(c, 44)
    minimumHeight = dp(c, 44)
    setPadding(dp(c, 12), dp(c, 8), dp(c, 12), dp(c, 8))
    // The icon is chosen from the label text, so renaming a label also drops its icon; 0 means no
    // icon.
    val iconId = when {
      label.startsWith("Navegar") -> R.drawable.ic_notification
      label == "Falar com a loja" || label.startsWith("WhatsApp") -> R.drawable.ic_whatsapp
      else -> 0
    }
    if (iconId != 0) {
      // mutate gives this button its own drawable state, so tinting it white or ink leaves other
      // users of the same resource unchanged.
      val icon = c.getDrawable(iconId)!!.mutate()
      icon.setTint(if (primary) Color.WHITE else ink)
      icon.setBounds(0, 0, dp(c, 22), dp(c, 22)); setCompoundDrawablesRelative(icon, null, null, null); compoundDrawablePadding = dp(c, 8)
    }
    setOnClickListener { action() }
  }
  /**
   * Parses the string as a BigDecimal and formats it in pt-BR currency style, so "12.5" shows as
   * R$ 12,50, and text that does not parse shows as zero.
   */
  fun money(value: String): String = NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(value.toBigDecimalOrNull() ?: BigDecimal.ZERO)
}
