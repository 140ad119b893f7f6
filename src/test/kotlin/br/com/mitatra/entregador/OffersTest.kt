/*
 * Follows three open offers through expiry, decline and acceptance up to a finished delivery
 * credited in the finance list. Countdown labels follow the main looper's simulated clock, while
 * the server judges the deadline by real time, so the test mixes looper idling with a real sleep.
 * Indexes passed to tap pick among the repeated "Ver chamado" buttons in list order.
 */
package br.com.mitatra.entregador

import android.os.Looper
import android.widget.Button
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OffersTest {
    /**
     * Fails unless exactly one visible button has that label.
     */
    private fun MainActivity.button(label: String) = views().filterIsInstance<Button>().single { it.text == label }

    @Test
    fun anOfferExpiresAnotherIsDeclinedAndOneIsAcceptedAndDeliveredUntilCompleted() {
        val activity = loggedIn()
        if (!activity.online) activity.tap("Ficar online")
        settle { activity.online }
        activity.tap("Chamados")
        settle { activity.texts().containsAll(listOf("Pizzaria Bella Massa", "Farmácia Vida", "Sushi Norte")) }
        val listed = System.currentTimeMillis()
        // The first offer's window shows four seconds; one simulated second later it shows three.
        assertTrue(activity.texts().contains("Ver chamado · 4s"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(activity.texts().contains("Ver chamado · 3s"))

        activity.tap("Ver chamado", 2)
        assertEquals("offer", activity.screen)
        // Sleeps until 4.5 s after the list appeared so the server sees the third offer as
        // expired; coerceAtLeast avoids a negative sleep.
        Thread.sleep((4_500 - (System.currentTimeMillis() - listed)).coerceAtLeast(0))
        activity.tap("Aceitar")
        activity.saysLater("Prazo do chamado encerrado.")
        // Four more simulated seconds run out the local countdown, which disables both buttons.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals("Prazo encerrado. Consulte os próximos chamados.", toast())
        assertFalse(activity.button("Aceitar").isEnabled || activity.button("Recusar").isEnabled)

        activity.tap("Voltar")
        activity.tap("Chamados")
        settle { activity.texts().contains("Farmácia Vida") }
        // The expired offer is no longer listed.
        assertFalse(activity.texts().contains("Sushi Norte"))
        activity.tap("Ver chamado", 1)
        activity.tap("Recusar")
        settle { activity.screen == "offers" && activity.texts().contains("Pizzaria Bella Massa") && !activity.texts().contains("Farmácia Vida") }
        activity.tap("Ver chamado", 0)
        activity.tap("Aceitar")
        settle { activity.texts().contains("Confirmar coleta") }

        activity.tap("Navegar")
        // Navegar opens a geo intent with the store address URL-encoded.
        assertEquals("geo:0,0?q=Av.%20Ariosto%20da%20Riva%2C%203100", shadowOf(activity).nextStartedActivity.dataString)
        activity.tap("Falar com a loja")
        assertEquals("https://wa.me/556635211010", shadowOf(activity).nextStartedActivity.dataString)
        for (step in listOf("Confirmar coleta", "Confirmar entrega", "Concluir retorno")) {
            activity.tap(step)
            // Each step's button disappears once the server accepts it.
            settle { !activity.texts().contains(step) }
        }
        assertTrue(activity.texts().contains("Entrega concluída. A taxa foi creditada no seu saldo."))
        activity.tap("Voltar")
        activity.tap("Financeiro")
        settle { activity.texts().any { it.endsWith("Entrega #101 · Pizzaria Bella Massa · ${MainActivity.reais(1250)}") } }
    }
}
