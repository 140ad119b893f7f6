/*
 * The app's start here: launches MainActivity under Robolectric (its host) against the stub
 * server, runs the steps given in -Dsteps (a person's taps and typing, and what the host plays:
 * permission, position, camera, document picker), then prints the visible texts of the screen it
 * reached and saves a PNG of it in target/screens/. See the README for the steps.
 */
package stubs

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import br.com.mitatra.entregador.MainActivity
import br.com.mitatra.entregador.answer
import br.com.mitatra.entregador.launch
import br.com.mitatra.entregador.photo
import br.com.mitatra.entregador.settle
import br.com.mitatra.entregador.tap
import br.com.mitatra.entregador.texts
import br.com.mitatra.entregador.toast
import br.com.mitatra.entregador.type
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class Start {
    private var shots = 0
    private var started: Intent? = null

    @Test
    fun start() {
        val activity = launch()
        settle { true }
        System.getProperty("steps").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty).forEach { step ->
            val (verb, argument) = (step.split(':', limit = 2) + "").let { it[0] to it[1] }
            println("> $step")
            when (verb) {
                "tap" -> argument.substringAfterLast('@').toIntOrNull()?.let { activity.tap(argument.substringBeforeLast('@'), it) } ?: activity.tap(argument)
                "type" -> activity.type(argument.substringBefore('='), argument.substringAfter('='))
                "wait" -> { val end = System.currentTimeMillis() + argument.toLong(); settle { System.currentTimeMillis() >= end } }
                "clock" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(argument.toLong()))
                "back" -> activity.onBackPressed()
                "dialog" -> (ShadowDialog.getLatestDialog() as AlertDialog).let { dialog ->
                    listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE).map(dialog::getButton).first { it?.text == argument }.performClick()
                }
                "choose" -> shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(argument.toInt())
                "grant" -> {
                    // The person allows location in the system's dialog, which answers the activity's request.
                    shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
                    // Every requested permission is answered as granted (each zero is
                    // PERMISSION_GRANTED), though only fine location was granted to the
                    // application; Android reports each permission's own result.
                    shadowOf(activity).lastRequestedPermission?.let { request ->
                        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
                    }
                }
                "gps" -> shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = argument.substringBefore(',').toDouble(); longitude = argument.substringAfter(',').toDouble(); time = System.currentTimeMillis()
                })
                "camera" -> activity.answer { activity.photo(if (argument == "dark") Color.rgb(12, 12, 14) else Color.rgb(214, 180, 150), Uri.parse("content://${activity.packageName}.capture/selfie.jpg")); null }
                "pick" -> activity.answer {
                    val uri = Uri.parse("content://picker/${argument}")
                    if (argument.endsWith(".pdf")) shadowOf(activity.contentResolver).registerInputStream(uri, "%PDF-1.4\n%stand-in document\n".byteInputStream())
                    else activity.photo(Color.rgb(120, 160, 200), uri)
                    Intent().setData(uri)
                }
                "show" -> show(activity)
                else -> error("unknown step: $step")
            }
            settle { true }
            // A started intent is only printed and never run, unlike Android, which would open the
            // matching activity.
            shadowOf(activity).peekNextStartedActivity()?.takeIf { it !== started }?.let { started = it; println("   [intent] ${it.action} ${it.dataString ?: ""}") }
        }
        show(activity)
    }

    private fun show(activity: MainActivity) {
        val root = activity.window.decorView
        val file = File(System.getProperty("user.dir"), "target/screens/screen-${++shots}.png").apply { parentFile.mkdirs() }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screen \"${activity.screen}\"" + (toast()?.let { " · last message: $it" } ?: ""))
        activity.texts().filter(String::isNotBlank).forEach { println("   $it") }
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let { dialog ->
            println("   [dialog] ${shadowOf(dialog).title} · ${shadowOf(dialog).message ?: ""} · " +
                listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE).mapNotNull { dialog.getButton(it)?.text?.takeIf(CharSequence::isNotEmpty) }.joinToString(" / "))
        }
        println("   (PNG: ${file.path}; app data in ${RuntimeEnvironment.getApplication().dataDir})")
    }
}
