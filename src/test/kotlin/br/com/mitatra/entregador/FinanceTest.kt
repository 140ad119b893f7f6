/*
 * Checks the finance screen of the seeded courier: invoice order, manual credit and debit
 * adjustments, and moving cash between places. Amounts are compared in cents, read back from the
 * balance text with MainActivity.cents, so each step asserts the exact change.
 */
package br.com.mitatra.entregador

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FinanceTest {
    /**
     * The balance is the text right after the "Saldo" label; for "R$ 12,50" it yields 1250, and an
     * unparsable value fails the test through !!.
     */
    private fun MainActivity.balance() = MainActivity.cents(texts()[texts().indexOf("Saldo") + 1].substringAfter("R$").trim())!!

    @Test
    fun adjustsTheBalanceMovesCashAndListsInvoicesByDueDate() {
        val activity = loggedIn()
        activity.tap("Financeiro")
        settle { activity.texts().contains("Saldo") }
        // Characters 6 to 16 hold the date that follows "Vence ".
        assertEquals(listOf("2026-10-10", "2026-11-10", "2026-12-10"), activity.texts().filter { it.startsWith("Vence ") }.map { it.substring(6, 16) })
        val before = activity.balance()

        activity.tap("Crédito")
        activity.tap("Lançar ajuste")
        assertEquals("Informe um valor válido, como 12,50.", toast())
        activity.type("Valor (ex. 12,50)", "12,50")
        activity.tap("Lançar ajuste")
        // A credit of 12,50 adds 1250 cents; the debit of 2,50 below leaves a net +1000.
        settle { activity.balance() == before + 1250 }
        activity.tap("Débito")
        activity.type("Valor (ex. 12,50)", "2,50")
        activity.tap("Lançar ajuste")
        settle { activity.balance() == before + 1000 }
        assertTrue(activity.texts().any { it.endsWith("Ajuste de crédito · ${MainActivity.reais(1250)}") })
        assertTrue(activity.texts().any { it.endsWith("Ajuste de débito · ${MainActivity.reais(-250)}") })

        activity.type("Valor de abertura", "200,00")
        activity.type("Valor contado", "200,00")
        activity.type("Valor a movimentar", "1.000,00")
        activity.type("Motivo", "Depósito no cofre")
        activity.tap("Registrar movimentação")
        // 1.000,00 is more than the store cash holds, and the server's refusal arrives later as a
        // toast.
        activity.saysLater("Valor maior que o disponível em Caixa da loja.")
        activity.type("Valor a movimentar", "50,00")
        activity.tap("Valores conferidos")
        activity.tap("Registrar movimentação")
        settle { activity.texts().contains("Caixa da loja → Cofre: Depósito no cofre · ${MainActivity.reais(5000)}") }
        // Moving 50,00 leaves the store at 150,00 and the vault at 550,00, so they started at
        // 200,00 and 500,00.
        assertTrue(activity.texts().containsAll(listOf("Caixa da loja · ${MainActivity.reais(15000)}", "Cofre · ${MainActivity.reais(55000)}")))
    }
}
