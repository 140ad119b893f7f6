/*
 * Unit checks for the rules behind the screens: reading typed money, validating Pix keys by type,
 * the offer countdown, invoice order and discarding a damaged stored session. Each test calls one
 * companion or helper directly, without driving any screen.
 */
package br.com.mitatra.entregador

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun amountsAreReadAsAPersonTypesThem() {
        // Comma is the decimal mark and dot the thousands separator: "1.250,00" is 125000 cents
        // and "7" is 700.
        assertEquals(listOf(1250L, 125000L, 700L, 5L), listOf("12,50", "1.250,00", "7", "0,05").map { MainActivity.cents(it) })
        // Each input is also the assertion message, so a failure names the text that was wrongly
        // accepted.
        listOf("", "12.5", "-1", "12,505", "1.25,00", "R$ 3").forEach { assertNull(it, MainActivity.cents(it)) }
    }

    @Test
    fun pixKeysMustFitTheirType() {
        assertEquals("52998224725", MainActivity.pixKey("CPF", "529.982.247-25").getOrNull())
        // Eleven equal digits are refused even when formatted as a CPF.
        assertTrue(MainActivity.pixKey("CPF", "111.111.111-11").isFailure)
        // A phone key needs the area code, and only its digits are kept.
        assertEquals("66999990000", MainActivity.pixKey("Celular", "(66) 99999-0000").getOrNull())
        assertTrue(MainActivity.pixKey("Celular", "99999-0000").isFailure)
        assertEquals("ana@exemplo.com", MainActivity.pixKey("E-mail", " ana@exemplo.com ").getOrNull())
        assertTrue(MainActivity.pixKey("E-mail", "ana@").isFailure)
        // A random key is lowercased but must keep its hyphens.
        assertEquals("123e4567-e89b-42d3-a456-426614174000", MainActivity.pixKey("Aleatória", "123E4567-E89B-42D3-A456-426614174000").getOrNull())
        assertTrue(MainActivity.pixKey("Aleatória", "123e4567e89b42d3a456426614174000").isFailure)
    }

    @Test
    fun offerWindowsAreCappedAndNeverNegative() {
        // The window is capped at 15 s: 20 s minus 4 000 ms elapsed gives 11 000, not 16 000.
        assertEquals(11_000L, OfferWindow.remainingMillis(20, 4_000))
        // Negative elapsed time adds nothing beyond the cap, and the result never drops below
        // zero.
        assertEquals(15_000L, OfferWindow.remainingMillis(15, -50))
        assertEquals(0L, OfferWindow.remainingMillis(4, 9_000))
    }

    @Test
    fun invoicesWithoutADueDateComeFirst() {
        val invoices = listOf("2026-12-10", null, "2026-11-10").map { date -> JSONObject().apply { date?.let { put("due_date", it) } } }
        // A missing due_date reads as "" and sorts first.
        assertEquals(listOf("", "2026-11-10", "2026-12-10"), invoices.sortedWith(InvoiceDueDateComparator()).map { it.optString("due_date") })
    }

    @Test
    fun aDamagedSessionIsWipedAndReadsEmpty() {
        val context = RuntimeEnvironment.getApplication()
        val store = SessionStore(context)
        store.write("abc")
        assertEquals("abc", store.read())
        val preferences = context.getSharedPreferences("letsgo_session", Context.MODE_PRIVATE)
        // Everything after the first dot of the stored token is overwritten, so read treats it as
        // damaged and removes the key.
        preferences.edit().putString("token", preferences.getString("token", "")!!.replaceAfter('.', "AAAA")).commit()
        assertEquals("", store.read())
        assertFalse(preferences.contains("token"))
    }
}
