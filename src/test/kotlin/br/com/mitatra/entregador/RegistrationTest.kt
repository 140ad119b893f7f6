/*
 * Walks a new courier through the seven-step sign-up against the stub server, from personal data
 * and vehicle to address by CEP, selfie and documents, password and terms. A duplicate CPF is
 * refused on submission, fixed through the first Editar link and sent again. After that the new
 * account can log in but sees no offers while awaiting approval. Camera and picker results are fed
 * with answer and photo, and attached files are counted by their "✓ Anexado" markers.
 */
package br.com.mitatra.entregador

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    /**
     * Reads the text of the first visible field with that hint.
     */
    private fun MainActivity.field(hint: String) = views().filterIsInstance<EditText>().first { it.hint == hint }.text.toString()
    /**
     * Picks an item by position in the latest shown list dialog.
     */
    private fun MainActivity.choose(item: Int) = shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(item)
    private fun MainActivity.next(times: Int = 1) = repeat(times) { tap("Continuar") }

    @Test
    fun aNewCourierRegistersWithCepAndDocumentsThenLogsInAwaitingApproval() {
        useStub()
        val activity = launch()
        activity.tap("Criar cadastro")
        settle { activity.texts().contains("Etapa 1 de 7") }
        activity.type("Como consta na CNH", "Maria Souza")
        // Both the CPF here and the CEP on step three use this hint; type writes to the last
        // visible match.
        activity.type("Somente números", "529.982.247-25")
        activity.type("DD/MM/AAAA", "05/03/1990")
        activity.type("Ex. 66999999999", "(66) 98888-7777")
        activity.type("seuemail@exemplo.com", "maria@exemplo.com")
        activity.next()
        activity.tap("Selecionar  ▾")
        // Chooses the first vehicle type from the dropdown's dialog.
        activity.choose(0)
        activity.type("Ex. Honda CG 160", "Honda CG 160")
        activity.type("Ex. ABC1D23", "abc-1d23")
        activity.type("Ex. 2026", "2022")
        activity.next()

        activity.type("Somente números", "00000000")
        activity.tap("Buscar CEP")
        // A CEP of zeros fails the lookup and leaves the address for manual entry.
        settle { activity.texts().contains("Não foi possível consultar. Preencha o endereço manualmente.") }
        activity.type("Somente números", "78580-000")
        // The number is typed while the lookup runs (the looper is not idled in between).
        activity.views().first { it is Button && it.text == "Buscar CEP" }.performClick()
        activity.type("Número ou S/N", "120")
        // The lookup fills street, city and state but keeps the number typed meanwhile.
        settle { activity.field("Nome do logradouro") == "Avenida Ariosto da Riva" }
        // The city field's hint is the same text as the expected city.
        assertEquals("Alta Floresta", activity.field("Alta Floresta"))
        assertEquals("120", activity.field("Número ou S/N"))
        assertTrue(activity.texts().contains("MT"))
        activity.next()

        activity.tap("Capturar selfie")
        activity.answer { activity.photo(Color.rgb(214, 180, 150), Uri.parse("content://${activity.packageName}.capture/selfie.jpg")); null }
        settle { activity.texts().count { it == "✓ Anexado · trocar arquivo" } == 1 }
        listOf("crlv.pdf", "cnh.jpg").forEachIndexed { attached, document ->
            activity.tap("+ Selecionar arquivo")
            activity.answer {
                Uri.parse("content://picker/$document").also {
                    // A PDF is served as bytes starting with its header; the JPEG goes through
                    // photo under the picker authority.
                    if (document.endsWith(".pdf")) shadowOf(activity.contentResolver).registerInputStream(it, "%PDF-1.4\n".byteInputStream())
                    else activity.photo(Color.GRAY, it)
                }.let { Intent().setData(it) }
            }
            // The selfie already counts one marker, so after document n (from 0) there are n + 2.
            settle { activity.texts().count { it == "✓ Anexado · trocar arquivo" } == attached + 2 }
        }
        activity.next()
        activity.type("12 caracteres e um número", "SenhaForte2026")
        activity.type("Digite novamente", "SenhaForte2026")
        activity.next()
        activity.tap("Li e aceito os termos e a política de privacidade.")
        activity.next()

        activity.tap("Enviar para análise")
        // The first submission reuses the seeded courier's CPF, which the stub already holds.
        settle { activity.texts().contains("Já existe um cadastro com este CPF ou e-mail.") }
        activity.tap("Editar", 0)
        activity.type("Somente números", "390.533.447-05")
        // Six Continuar taps go from step one back to the last step.
        activity.next(6)
        activity.tap("Enviar para análise")
        settle { activity.screen == "login" }
        assertEquals("Cadastro enviado para análise. Você poderá receber chamados após a aprovação.", toast())

        activity.type("Login (CPF ou e-mail)", "390.533.447-05")
        activity.type("Senha", "SenhaForte2026")
        activity.tap("Entrar")
        settle { activity.texts().contains("Cadastro em análise: aguarde a aprovação para receber chamados.") }
        activity.tap("Ficar online")
        settle { activity.online }
        activity.tap("Chamados")
        // Going online works, but the unapproved courier gets no offers.
        settle { activity.texts().contains("Nenhum chamado aberto agora.") }
    }
}
