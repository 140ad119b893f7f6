/*
 * Covers the login screen: setting the server address, signing in, keeping the session across
 * launches and ending it. Address rules are checked directly through
 * MainActivity.connectionProblem and Endpoint.privateIpv4, and the network cases run against the
 * stub server. The session lives in SessionStore, whose read returns an empty string once the
 * session is gone.
 */
package br.com.mitatra.entregador

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test
    fun setsTheAddressLogsInKeepsTheSessionAndLogsOut() {
        val activity = launch()
        assertEquals("login", activity.screen)
        activity.tap("Conexão")
        assertTrue(activity.texts().contains("Endereço atual: ${BuildConfig.LETSGO_API_URL}"))
        activity.type("Endereço da API", "http://localhost/index.php")
        activity.tap("Salvar endereço")
        // Plain http is refused even for localhost.
        assertEquals("Endereço inválido. Use https://servidor/index.php.", toast())
        activity.type("Endereço da API", STUB)
        activity.tap("Salvar endereço")
        assertEquals("Endereço salvo.", toast())
        assertEquals(STUB, Api.base(activity))
        activity.tap("Voltar")

        activity.tap("Entrar")
        assertEquals("Informe login e senha.", toast())
        activity.type("Login (CPF ou e-mail)", "529.982.247-25")
        activity.type("Senha", "errada123")
        activity.tap("Entrar")
        // A wrong password is only known after the server answers, so the toast is awaited.
        activity.saysLater("Login ou senha incorretos.")
        assertEquals("login", activity.screen)
        activity.type("Senha", "Entrega2026seguro")
        activity.tap("Entrar")
        settle { activity.screen == "home" }

        // A new launch finds the stored token and opens home without a login.
        val next = launch()
        assertEquals("home", next.screen)
        settle { next.texts().contains("Olá, João Silva") }
        next.tap("Sair")
        assertEquals("login", next.screen)
        assertEquals("", SessionStore(next).read())
    }

    @Test
    fun refusesPrivateAddressesOutsideDebugAndReportsAnUnreachableServer() {
        assertEquals("Endereços de rede privada só são aceitos na versão de testes.", MainActivity.connectionProblem("https://192.168.0.10/index.php"))
        assertEquals("Endereços de rede privada só são aceitos na versão de testes.", MainActivity.connectionProblem("https://172.31.255.1/index.php"))
        assertEquals(null, MainActivity.connectionProblem("https://172.32.0.1/index.php"))
        // An address with a query string is refused as invalid, not as private.
        assertEquals("Endereço inválido. Use https://servidor/index.php.", MainActivity.connectionProblem("https://localhost/index.php?x=1"))
        // An octet of 256 means the text is no IPv4 address at all.
        assertFalse(Endpoint.privateIpv4("10.0.0.256"))

        useStub()
        val activity = launch()
        activity.tap("Conexão")
        // Port 9 on localhost is not where the stub answers, so the login cannot connect.
        activity.type("Endereço da API", "https://localhost:9/index.php")
        activity.tap("Salvar endereço")
        activity.tap("Voltar")
        activity.type("Login (CPF ou e-mail)", "joao@entregador.com.br")
        activity.type("Senha", "Entrega2026seguro")
        activity.tap("Entrar")
        activity.saysLater("Não foi possível conectar ao servidor. Confira a conexão.")
    }

    @Test
    fun aTokenThatTheServerRefusesEndsTheSession() {
        useStub()
        // The token is written through one activity; the next launch sends it, and the server's
        // refusal sends the user back to login and clears the store.
        SessionStore(launch()).write("expirado")
        val activity = launch()
        settle { activity.screen == "login" }
        assertEquals("Sessão encerrada. Entre novamente.", toast())
        assertEquals("", SessionStore(activity).read())
    }
}
