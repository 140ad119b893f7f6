/*
 * Drives the receiving-data screen of a logged-in courier through the test helpers against the
 * stub server. One test saves a Pix key and then changes it, checking each refusal toast along the
 * way. The other sends selfies, covering a too-dark photo and a camera result that arrives after
 * the screen was left and reopened. Checks that need the server wait in settle, while form
 * refusals are read from the toast right after the tap.
 */
package br.com.mitatra.entregador

import android.graphics.Color
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AreaTest {
    /**
     * Leaves and re-enters the screen so its contents come from a fresh load; it waits for the
     * selfie section too, so callers can assert on the whole screen.
     */
    private fun MainActivity.openArea() {
        tap("Voltar")
        tap("Dados de recebimento")
        settle { screen == "area" && texts().contains("Selfie do cadastro") }
    }

    @Test
    fun savesReceivingDataChangesTheKeyAndRefusesAKeyThatDoesNotFit() {
        val activity = loggedIn()
        activity.tap("Dados de recebimento")
        settle { activity.texts().contains("Nenhum dado de recebimento salvo.") }
        activity.tap("Salvar dados")
        assertEquals("Escolha o tipo de chave.", toast())
        activity.tap("CPF")
        activity.type("Chave Pix própria", "123.456.789-00")
        activity.tap("Confirmo que os dados estão corretos")
        activity.tap("Salvar dados")
        // 123.456.789-00 fails the CPF check itself, before the ownership rule is reached.
        assertEquals("Confira o CPF da chave.", toast())
        activity.type("Chave Pix própria", "111.444.777-35")
        activity.tap("A chave está no meu nome")
        activity.tap("Salvar dados")
        // 111.444.777-35 passes the CPF check but differs from the logged-in courier's CPF, so it
        // is refused as an own key.
        assertEquals("Uma chave CPF própria deve ser o seu CPF.", toast())
        activity.type("Chave Pix própria", "529.982.247-25")
        activity.tap("Salvar dados")
        settle { activity.texts().contains("Chave Pix (CPF): 52998224725") }

        // Changing the key is a separate form with its own confirmation box.
        activity.type("Nova chave (CPF)", "111.444.777-35")
        activity.tap("Trocar chave")
        assertEquals("Confirme que os dados estão corretos.", toast())
        activity.tap("Confirmo a nova chave")
        activity.tap("Trocar chave")
        settle { activity.texts().contains("Chave Pix (CPF): 11144477735") }
        // Reopening the screen shows the new key was stored, not only displayed.
        activity.openArea()
        assertTrue(activity.texts().contains("Chave Pix (CPF): 11144477735"))
    }

    @Test
    fun sendsACapturedSelfieAndRefusesADarkOneAndAStaleResult() {
        val activity = loggedIn()
        val selfie = Uri.parse("content://${activity.packageName}.capture/selfie.jpg")
        activity.tap("Dados de recebimento")
        settle { activity.texts().contains("Nenhuma selfie enviada.") }
        activity.tap("Nova selfie")
        // A near-black frame is refused with a toast.
        activity.answer { activity.photo(Color.rgb(10, 10, 12), selfie); null }
        assertEquals("A foto ficou escura demais. Tire outra selfie.", toast())

        activity.tap("Nova selfie")
        // The screen is left and reopened while the camera is open, so the result that follows
        // belongs to a stale request and must be ignored.
        activity.openArea()
        activity.answer { activity.photo(Color.rgb(214, 180, 150), selfie); null }
        // The sleep and extra looper pass give any wrongly started upload time to finish before
        // checking that no selfie was recorded.
        Thread.sleep(300)
        settle { true }
        assertTrue(activity.texts().contains("Nenhuma selfie enviada."))

        activity.tap("Nova selfie")
        activity.answer { activity.photo(Color.rgb(214, 180, 150), selfie); null }
        // The upload finishes on the worker, so the confirmation toast is awaited.
        activity.saysLater("Selfie enviada.")
        assertTrue(activity.texts().any { it.startsWith("Enviada em ") })
    }
}
