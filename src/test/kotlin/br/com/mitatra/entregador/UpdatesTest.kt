/*
 * Checks update offers: home shows a newer release in a dialog, "Mais tarde" keeps it silent for
 * the rest of the day, a manual check still shows it, and its positive button opens the download
 * address. AppReleasePolicy.newer is tested directly for which release data counts as newer.
 */
package br.com.mitatra.entregador

import android.app.AlertDialog
import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    /**
     * Only a dialog still showing counts; a dismissed one reads as null.
     */
    private fun shown() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } as AlertDialog?

    @Test
    fun offersTheNewerReleaseOnHomeAndByHandAndMaisTardeSilencesItForTheDay() {
        loggedIn()
        settle { shown() != null }
        assertTrue(shadowOf(shown()).message.toString().startsWith("Zoomer Entregador 2.0.6\n\nMapa mais rápido"))
        // The negative button is "Mais tarde".
        shown()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        settle { true }
        settle { shown() == null }

        val next = launch()
        settle { next.texts().contains("Olá, João Silva") }
        // The sleep and looper pass give the new launch time to check for updates, and no dialog
        // should come.
        Thread.sleep(500)
        settle { true }
        assertNull(shown())

        next.tap("Conexão")
        // A check by hand ignores the day's silence.
        next.tap("Verificar atualizações")
        settle { shown() != null }
        shown()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { true }
        val download = shadowOf(next).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, download.action)
        assertEquals("$STUB?baixar=entregador", download.dataString)
    }

    @Test
    fun aReleaseIsNewerOnlyForThisPackageAboveTheInstalledCodeWithEveryField() {
        val release = JSONObject("""{"package":"br.com.mitatra.entregador","code":56,"name":"2.0.6","notes":""}""")
        val newer = AppReleasePolicy.newer(release, "br.com.mitatra.entregador", 55)!!
        assertEquals(listOf<Any>(56, "2.0.6", ""), listOf(newer.code, newer.name, newer.notes))
        assertNull(AppReleasePolicy.newer(release, "br.com.mitatra.entregador", 56))
        assertNull(AppReleasePolicy.newer(release, "br.com.outro", 55))
        // A code given as a string is refused, as are missing notes and a blank name, while empty
        // notes are allowed.
        assertNull(AppReleasePolicy.newer(JSONObject(release.toString()).put("code", "57"), "br.com.mitatra.entregador", 55))
        assertNull(AppReleasePolicy.newer(JSONObject(release.toString()).apply { remove("notes") }, "br.com.mitatra.entregador", 55))
        assertNull(AppReleasePolicy.newer(JSONObject(release.toString()).put("name", " "), "br.com.mitatra.entregador", 55))
    }
}
