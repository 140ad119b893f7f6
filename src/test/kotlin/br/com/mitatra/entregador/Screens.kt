package br.com.mitatra.entregador

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.ByteArrayOutputStream
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Test helpers: drive MainActivity's screens as a person would, against the stub server. */
const val STUB = "https://localhost/index.php"

fun useStub() = RuntimeEnvironment.getApplication()
    .getSharedPreferences("letsgo_config", Context.MODE_PRIVATE).edit().putString("api_url", STUB).commit()

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get()

fun MainActivity.views(): List<View> {
    val found = mutableListOf<View>()
    fun walk(view: View) {
        if (view.visibility != View.VISIBLE) return
        found += view
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(window.decorView)
    return found
}

fun MainActivity.texts() = views().filterIsInstance<TextView>().filter { it !is EditText }.map { it.text.toString() }

/** Taps the view with that text (or that text and a " · " suffix) or description; index -1 is the last. */
fun MainActivity.tap(label: String, index: Int = -1) {
    val found = views().filter { (it is TextView && (it.text.toString() == label || it.text.startsWith("$label · "))) || it.contentDescription == label }
    val view = found.getOrNull(if (index < 0) found.size + index else index)
    assertTrue("no \"$label\" in ${texts()}", view != null && view.isEnabled)
    view!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun MainActivity.type(hint: String, value: String) =
    views().filterIsInstance<EditText>().last { it.hint?.toString() == hint }.setText(value)

/** Runs the main looper until the condition holds (the worker's answers arrive on it), for 10 s at most. */
fun settle(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("condition not met in 10 s; last toast: ${toast()}", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

fun toast(): String? = ShadowToast.getTextOfLatestToast()

fun MainActivity.saysLater(text: String) = settle { toast() == text }

/** Logs in with the seeded courier and waits for the home screen's data. */
fun loggedIn(): MainActivity {
    useStub()
    val activity = launch()
    activity.type("Login (CPF ou e-mail)", "joao@entregador.com.br")
    activity.type("Senha", "Entrega2026seguro")
    activity.tap("Entrar")
    settle { activity.texts().contains("Olá, João Silva") }
    return activity
}

/** The host app (camera or document picker) answers the activity's last request with OK. */
fun MainActivity.answer(result: () -> Intent?) {
    val request = shadowOf(this).nextStartedActivityForResult ?: error("nothing is waiting for a camera or a document")
    shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, result())
    shadowOf(Looper.getMainLooper()).idle()
}

/** A JPEG of one colour, written to the uri as the camera app would, or served as the picker's content. */
fun MainActivity.photo(color: Int, uri: Uri) {
    val bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    if (uri.authority == "picker") shadowOf(contentResolver).registerInputStream(uri, bytes.inputStream())
    else contentResolver.openOutputStream(uri, "w")!!.use { it.write(bytes) }
}
