/*
 * Stand-in for the servers that the app talks to and that cannot be had here: the app's API
 * (/index.php?api=NAME and ?baixar=entregador), ViaCEP (/ws/<cep>/json/) and the map tiles
 * (/15/<x>/<y>.png, a renderer that answers a plain tile). One HTTPS server on 127.0.0.1:443; the
 * code's fixed hosts reach it through stubs/hosts. Its state is kept in memory, loaded from
 * stubs/seed.json, and every answer is computed from that state and the request.
 */
package stubs

import br.com.mitatra.entregador.RegistrationValidation
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject
import org.junit.runner.Description
import org.junit.runner.Result
import org.junit.runner.notification.RunListener

/**
 * Starts the stand-ins before the tests (and the start) run: the keystore provider in this JVM,
 * and the server in a JVM of its own, since Robolectric's native graphics break TLS served from
 * the test JVM. A server already listening on 443 is used as it is.
 */
class StubListener : RunListener() {
    private var server: Process? = null

    override fun testRunStarted(description: Description?) {
        AndroidKeyStoreProvider.install()
        if (listening()) return
        val java = File(System.getProperty("java.home"), "bin/java").path
        server = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Dstubs.seed=${System.getProperty("stubs.seed")}",
            "-Dstubs.keystore=${System.getProperty("stubs.keystore")}", "stubs.StubServer").inheritIO().start()
        Runtime.getRuntime().addShutdownHook(Thread { server?.destroy() })
        val end = System.currentTimeMillis() + 20_000
        while (!listening()) {
            check(server!!.isAlive && System.currentTimeMillis() < end) { "the stub server did not start" }
            Thread.sleep(100)
        }
    }

    override fun testRunFinished(result: Result?) { server?.destroy() }

    private fun listening() = runCatching { Socket("127.0.0.1", 443).close() }.isSuccess
}

class Refusal(val status: Int, message: String) : Exception(message)

object StubServer {
    private var server: HttpsServer? = null
    private lateinit var state: JSONObject
    private val sessions = mutableMapOf<String, JSONObject>()
    private val delivery = listOf("accepted", "picked_up", "returning", "completed")

    @JvmStatic fun main(args: Array<String>) = start()

    @Synchronized fun start() {
        if (server != null) return
        state = JSONObject(File(System.getProperty("stubs.seed")).readText())
        couriers().forEach { courier ->
            prepare(courier)
            // Seed deliveries are dated in days before today, so the earnings chart has recent days.
            val done = courier.getJSONArray("deliveries")
            for (i in 0 until done.length()) done.getJSONObject(i).let { it.put("date", LocalDate.now().minusDays(it.optLong("days_ago")).toString()) }
        }
        val keys = KeyStore.getInstance("PKCS12", "SUN").apply { FileInputStream(System.getProperty("stubs.keystore")).use { load(it, "changeit".toCharArray()) } }
        // The JDK's own TLS: Robolectric puts Conscrypt first among the JVM's providers.
        val ssl = SSLContext.getInstance("TLS", "SunJSSE").apply {
            init(KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, "changeit".toCharArray()) }.keyManagers, null, null)
        }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { exchange -> exchange.use(::serve) }
            start()
        }
    }

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        try {
            when {
                path.startsWith("/ws/") -> send(exchange, 200, cep(path.removePrefix("/ws/").substringBefore("/")))
                Regex("/15/\\d+/\\d+\\.png").matches(path) -> reply(exchange, 200, "image/png", tile())
                path.endsWith("/index.php") && query["baixar"] == "entregador" ->
                    reply(exchange, 200, "application/vnd.android.package-archive", File(File(System.getProperty("stubs.seed")).parentFile, "entregador.apk").readBytes())
                path.endsWith("/index.php") && query.containsKey("api") -> {
                    val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                    val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
                    send(exchange, 200, synchronized(this) { api(query.getValue("api"), if (body.isBlank()) JSONObject() else JSONObject(body), token) })
                }
                else -> throw Refusal(404, "Não encontrado.")
            }
        } catch (refusal: Refusal) {
            send(exchange, refusal.status, JSONObject().put("message", refusal.message))
        } catch (error: Exception) {
            send(exchange, 400, JSONObject().put("message", "Pedido inválido: ${error.message}"))
        }
    }

    private fun send(exchange: HttpExchange, status: Int, json: JSONObject) = reply(exchange, status, "application/json; charset=utf-8", json.toString().toByteArray())

    private fun reply(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /**
     * Any code missing from the seed, even one that is not eight digits, gets {"erro": true} with
     * status 200; ViaCEP answers a malformed code with 400 Bad Request.
     */
    private fun cep(code: String): JSONObject =
        state.getJSONObject("ceps").optJSONObject(code)?.let { JSONObject(it.toString()).put("cep", code) } ?: JSONObject().put("erro", true)

    /**
     * Every tile is the same plain 256×256 PNG, whatever its x and y, unlike a real tile server,
     * which renders the map inside that tile.
     */
    private fun tile(): ByteArray {
        val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = java.awt.Color(236, 232, 222)
        graphics.fillRect(0, 0, 256, 256)
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun couriers() = state.getJSONArray("couriers").let { all -> (0 until all.length()).map(all::getJSONObject) }
    private fun today() = LocalDate.now().toString()
    private fun require(ok: Boolean, status: Int, message: String) { if (!ok) throw Refusal(status, message) }

    private fun api(name: String, body: JSONObject, token: String): JSONObject {
        when (name) {
            "app-release" -> return state.getJSONObject("release")
            "legal" -> return state.getJSONObject("legal")
            "login" -> {
                val login = body.getString("login").trim()
                val courier = couriers().firstOrNull { (it.getString("email") == login || it.getString("document") == login.filter(Char::isDigit)) && it.getString("password") == body.getString("password") }
                    ?: throw Refusal(401, "Login ou senha incorretos.")
                val issued = UUID.randomUUID().toString()
                sessions[issued] = courier
                return JSONObject().put("token", issued).put("name", courier.getString("name"))
            }
            "register" -> return register(body)
        }
        val courier = sessions[token] ?: throw Refusal(401, "Sessão encerrada. Entre novamente.")
        return when (name) {
            "home" -> JSONObject().put("name", courier.getString("name")).put("status", courier.getString("status"))
                .put("online", courier.optBoolean("online")).put("days", earnings(courier))
            "online" -> JSONObject().put("online", body.getBoolean("online").also { courier.put("online", it) })
            "position" -> {
                require(courier.optBoolean("online"), 409, "Fique online para enviar a posição.")
                val lat = body.getDouble("lat"); val lng = body.getDouble("lng")
                require(lat in -90.0..90.0 && lng in -180.0..180.0, 400, "Posição inválida.")
                courier.put("position", JSONObject().put("lat", lat).put("lng", lng).put("at", System.currentTimeMillis()))
                JSONObject().put("ok", true)
            }
            "offers" -> JSONObject().put("offers", offers(courier))
            "accept" -> {
                val offer = open(courier, body.getLong("id"))
                val dispatched = courier.getJSONObject("dispatched").optLong(offer.getString("id"), -1)
                require(dispatched >= 0 && System.currentTimeMillis() - dispatched <= offer.getLong("window") * 1000, 409, "Prazo do chamado encerrado.")
                offer.put("taken", true)
                JSONObject(offer.toString()).put("state", "accepted").also { courier.put("delivery", it) }.let { JSONObject().put("delivery", it) }
            }
            "decline" -> {
                open(courier, body.getLong("id"))
                courier.getJSONArray("declined").put(body.getLong("id"))
                JSONObject()
            }
            "delivery" -> JSONObject().put("delivery", courier.opt("delivery"))
            "advance" -> {
                val current = courier.optJSONObject("delivery")
                require(current != null && current.getLong("id") == body.getLong("id"), 409, "Entrega não encontrada.")
                val next = delivery.getOrNull(delivery.indexOf(current!!.getString("state")) + 1)
                require(body.getString("state") == next, 409, "Etapa fora de ordem.")
                current.put("state", next)
                if (next == "completed") {
                    courier.remove("delivery")
                    credit(courier, "Entrega #${current.getLong("id")} · ${current.getString("store")}", current.getLong("fee"))
                    courier.getJSONArray("deliveries").put(JSONObject().put("date", today()).put("fee", current.getLong("fee")))
                }
                JSONObject().put("delivery", current)
            }
            "finance" -> JSONObject().put("balance", courier.getLong("balance")).put("rows", courier.getJSONArray("rows"))
                .put("places", courier.getJSONArray("places")).put("tx_rows", courier.getJSONArray("tx_rows")).put("invoices", courier.getJSONArray("invoices"))
            "balance-adjust" -> {
                stale(courier, body)
                val value = body.getLong("value")
                require(value > 0, 400, "Informe um valor positivo.")
                val sign = when (body.getString("kind")) { "credit" -> 1; "debit" -> -1; else -> throw Refusal(400, "Tipo de ajuste inválido.") }
                val row = credit(courier, if (sign > 0) "Ajuste de crédito" else "Ajuste de débito", sign * value)
                JSONObject().put("row", row).put("balance", courier.getLong("balance"))
            }
            "cash-move" -> {
                stale(courier, body)
                val places = courier.getJSONArray("places").let { all -> (0 until all.length()).map(all::getJSONObject) }
                val from = places.firstOrNull { it.getString("id") == body.getString("location") }
                val to = places.firstOrNull { it.getString("id") == body.getString("to_location") }
                require(from != null && to != null && from !== to, 400, "Escolha locais diferentes de origem e destino.")
                val value = body.getLong("value")
                require(value > 0 && body.getString("reason").isNotBlank(), 400, "Informe valor e motivo.")
                require(value <= from!!.getLong("amount"), 409, "Valor maior que o disponível em ${from.getString("name")}.")
                from.put("amount", from.getLong("amount") - value)
                to!!.put("amount", to.getLong("amount") + value)
                val row = JSONObject().put("date", today()).put("description", "${from.getString("name")} → ${to.getString("name")}: ${body.getString("reason")}")
                    .put("value", value).put("opening", body.getLong("opening")).put("counted", body.getLong("counted")).put("reconciled", body.getBoolean("reconciled"))
                courier.getJSONArray("tx_rows").put(row)
                JSONObject().put("row", row).put("places", courier.getJSONArray("places"))
            }
            "area" -> record(courier)
            "area-save", "area-key" -> {
                val saved = courier.optJSONObject("area")
                val type = if (name == "area-save") body.getString("type") else saved?.getString("type")
                require(name == "area-save" && body.getBoolean("editing") == (saved != null) || name == "area-key" && saved != null, 409, "Os dados de recebimento mudaram. Atualize a tela.")
                require(body.optBoolean("confirmed"), 400, "Confirme que os dados estão corretos.")
                val key = body.getString("key")
                require(fits(type!!, key), 400, "A chave não confere com o tipo $type.")
                courier.put("area", JSONObject().put("type", type).put("key", key).put("own", body.getBoolean("own")).put("updated_at", today()))
                record(courier)
            }
            "area-photo" -> {
                val photo = Base64.getDecoder().decode(body.getString("photo"))
                require(photo.size > 2 && photo[0] == 0xFF.toByte() && photo[1] == 0xD8.toByte(), 400, "A foto deve ser um JPG.")
                courier.put(body.getString("document"), JSONObject().put("sent_at", today()).put("size", photo.size)
                    .put("live", body.getBoolean("live")).put("facing", body.getString("facing")))
                record(courier)
            }
            else -> throw Refusal(404, "Função desconhecida: $name.")
        }
    }

    private fun record(courier: JSONObject) = JSONObject().put("id", courier.getLong("id")).put("name", courier.getString("name"))
        .put("document", courier.getString("document")).put("area", courier.opt("area")).put("selfie", courier.opt("selfie"))

    private fun fits(type: String, key: String) = when (type) {
        "CPF" -> RegistrationValidation.validCpf(key)
        "Celular" -> Regex("\\d{10,11}").matches(key)
        "E-mail" -> Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(key)
        "Aleatória" -> Regex("[0-9a-f]{8}-([0-9a-f]{4}-){3}[0-9a-f]{12}").matches(key)
        else -> false
    }

    private fun stale(courier: JSONObject, body: JSONObject) =
        require(body.getLong("previous_balance") == courier.getLong("balance"), 409, "O saldo mudou desde que a tela foi aberta. Atualize o financeiro.")

    private fun credit(courier: JSONObject, description: String, value: Long): JSONObject {
        courier.put("balance", courier.getLong("balance") + value)
        return JSONObject().put("date", today()).put("description", description).put("value", value).also { courier.getJSONArray("rows").put(it) }
    }

    /** Earnings of the last seven days, from the fees of the completed deliveries. */
    private fun earnings(courier: JSONObject): JSONArray {
        val done = courier.getJSONArray("deliveries")
        return JSONArray((6 downTo 0).map { back ->
            val day = LocalDate.now().minusDays(back.toLong())
            val cents = (0 until done.length()).map(done::getJSONObject).filter { it.getString("date") == day.toString() }.sumOf { it.getLong("fee") }
            JSONObject().put("label", day.format(DateTimeFormatter.ofPattern("dd/MM"))).put("value", cents / 100.0)
        })
    }

    private fun open(courier: JSONObject, id: Long): JSONObject {
        val offers = state.getJSONArray("offers")
        val offer = (0 until offers.length()).map(offers::getJSONObject).firstOrNull { it.getLong("id") == id }
        val declined = courier.getJSONArray("declined").let { all -> (0 until all.length()).map(all::getLong) }
        require(offer != null && !offer.optBoolean("taken") && id !in declined && courier.getString("status") == "approved", 409, "Chamado não está mais disponível.")
        return offer!!
    }

    /**
     * The open offers for an approved, online courier. An offer's window starts when it is first
     * sent to that courier; the answer gives the seconds left of it.
     */
    private fun offers(courier: JSONObject): JSONArray {
        if (courier.getString("status") != "approved" || !courier.optBoolean("online")) return JSONArray()
        val now = System.currentTimeMillis()
        val dispatched = courier.getJSONObject("dispatched")
        val offers = state.getJSONArray("offers")
        return JSONArray((0 until offers.length()).map(offers::getJSONObject).mapNotNull { offer ->
            runCatching { open(courier, offer.getLong("id")) }.getOrNull() ?: return@mapNotNull null
            val since = now - dispatched.optLong(offer.getString("id"), now).also { dispatched.put(offer.getString("id"), it) }
            val left = offer.getLong("window") - since / 1000
            if (left <= 0) null else JSONObject(offer.toString()).put("window", left)
        })
    }

    private fun register(candidate: JSONObject): JSONObject {
        val required = listOf("name", "document", "birth_date", "phone", "email", "vehicle", "model", "plate", "year", "cep", "street", "number", "district", "city", "uf", "password")
        require(required.all { candidate.optString(it).isNotBlank() }, 400, "Preencha todos os campos obrigatórios.")
        val document = candidate.getString("document")
        require(RegistrationValidation.validCpf(document), 400, "CPF inválido.")
        require(couriers().none { it.getString("document") == document || it.getString("email").equals(candidate.getString("email"), true) }, 409, "Já existe um cadastro com este CPF ou e-mail.")
        val legal = state.getJSONObject("legal")
        require(candidate.optBoolean("terms_accepted") && candidate.optBoolean("privacy_acknowledged") &&
            candidate.optString("terms_version") == legal.getString("version") && candidate.optString("terms_hash") == legal.getString("hash"), 409, "Os termos foram atualizados. Leia e aceite a versão atual.")
        val documents = candidate.optJSONObject("documents") ?: JSONObject()
        require(listOf("selfie", "cnh", "crlv").all { runCatching { Base64.getDecoder().decode(documents.getString(it)).isNotEmpty() }.getOrDefault(false) }, 400, "Envie a selfie, a CNH e o CRLV-e.")
        val courier = JSONObject()
        listOf("name", "document", "email", "phone", "password").forEach { courier.put(it, candidate.getString(it)) }
        courier.put("id", couriers().maxOf { it.getLong("id") } + 1).put("status", "pending").put("balance", 0)
            .put("rows", JSONArray()).put("places", JSONArray()).put("invoices", JSONArray()).put("deliveries", JSONArray())
            .put("candidate", candidate.put("documents", JSONObject(documents.keys().asSequence().associateWith { "${documents.getString(it).length} caracteres" })))
        prepare(courier)
        state.getJSONArray("couriers").put(courier)
        return JSONObject().put("message", "Cadastro recebido. Aguarde a aprovação.").put("status", "pending")
    }

    private fun prepare(courier: JSONObject) {
        courier.put("dispatched", JSONObject()).put("declined", JSONArray()).put("tx_rows", courier.optJSONArray("tx_rows") ?: JSONArray())
    }
}
