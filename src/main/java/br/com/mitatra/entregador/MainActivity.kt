/*
 * Runs the driver app's screens: login, the API address, registration, a home dashboard with an
 * online switch and GPS reporting, offers with countdowns, the steps of a delivery, finance, and
 * Pix receiving data with a selfie. Each screen calls page() first, then asks the server through
 * call(), which runs Api.call on one worker thread and builds the rest of the screen from the
 * answer back on the main thread. State shared between screens is the token (empty means logged
 * out), the server's online flag, the last finance answer with its row lists, and the selfie
 * capture token. onCreate reads the saved session before start(), so a stored token opens home
 * rather than login.
 */
package br.com.mitatra.entregador

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.util.Base64
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Toast
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigDecimal
import java.net.URI
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's one activity. Every screen is built in code into body (inside a ScrollView) and
 * footer; viewVersion grows with each screen, so work started for an older screen is dropped.
 */
class MainActivity : Activity() {
    /**
     * Name given to page() for the current screen; onBackPressed, the AppUpdates predicate
     * ("home") and the capture guard "screen:viewVersion" all compare against it.
     */
    var screen = ""
    /**
     * Read at request time by call(), DashboardGpsUpdater and the selfie capture; a later page()
     * makes those readings stale, so their results are dropped.
     */
    var viewVersion = 0L
    /**
     * Mirrors the server's last answer for online or home; it gates updateLocation and picks the
     * label of the home switch button.
     */
    var online = false
    val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so API calls run one at a time in the order they were asked; onDestroy
     * shuts it down.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private lateinit var body: LinearLayout
    private lateinit var footer: LinearLayout
    private lateinit var session: SessionStore
    private lateinit var updates: AppUpdates
    /**
     * Empty means logged out: start() shows login, call() sends no Authorization header and a 401
     * does not trigger logout.
     */
    private var token = ""
    /**
     * Non-null only while the registration screen is shown; page() disposes it and nulls it, and
     * back presses and document results are routed to it.
     */
    private var registration: RegistrationFlow? = null
    /**
     * Offer countdowns of the current screen; page() and onDestroy cancel them so no timer touches
     * views of a screen that is gone.
     */
    private val timers = mutableListOf<CountDownTimer>()
    /**
     * Non-null exactly while updates are registered with LocationManager, which keeps
     * updateLocation from registering a second listener.
     */
    private var gpsListener: LocationListener? = null
    /**
     * Last finance answer; drawFinance reads balance, places and invoices from it, and the submit
     * helpers write the server's new balance and places back into it.
     */
    private var financeData = JSONObject()
    /**
     * Same list objects are handed to the balance and cash actions, which append the server's new
     * row so a redraw shows it without reloading.
     */
    private var balanceRows = mutableListOf<JSONObject>()
    private var txRows = mutableListOf<JSONObject>()
    /**
     * Grows with each selfie request; a camera result carrying an older token is ignored by
     * handleCaptureResult.
     */
    private var captureToken = 0L
    /**
     * Task for the pending selfie; posted when the camera returns RESULT_OK, cleared once a usable
     * photo is being sent.
     */
    private var capture: MainActivityCaptureResultTask? = null
    /** The preferences file that Api, PositionMap and DashboardGpsUpdater read. */
    private val config get() = getSharedPreferences("letsgo_config", MODE_PRIVATE)

    /**
     * Builds a column with the scrolling body above the fixed footer, then restores the saved
     * token and opens the first screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = SessionStore(this)
        // AppUpdates receives a predicate telling it whether home is the screen shown now.
        updates = AppUpdates(this) { screen == "home" }
        val root = Ui.column(this).apply { setBackgroundColor(Ui.cream) }
        body = Ui.column(this, 16)
        // Height 0 with weight 1 lets the scroll view take all the height the footer does not use.
        root.addView(ScrollView(this).apply { addView(body) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        footer = Ui.row(this).apply { setPadding(Ui.dp(context, 16), Ui.dp(context, 8), Ui.dp(context, 16), Ui.dp(context, 12)) }
        root.addView(footer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(root)
        // The session is read before start(), which chooses login or home from this token.
        token = session.read()
        start()
    }

    /**
     * Location updates are requested on start and removed on stop, so they only run while the
     * activity is started.
     */
    override fun onStart() { super.onStart(); updateLocation() }
    /**
     * Ui.activityVisible is true between onResume and onPause; each resume also runs an update
     * check.
     */
    override fun onResume() { super.onResume(); Ui.activityVisible = true; updates.check() }
    /**
     * Pending update prompts are shown when the window gains focus, and again from home().
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) { super.onWindowFocusChanged(hasFocus); if (hasFocus) updates.presentPending() }
    override fun onPause() { Ui.activityVisible = false; updates.pause(); super.onPause() }
    override fun onStop() { stopLocation(); super.onStop() }

    /**
     * Cancels timers, releases registration and updates, interrupts the worker and drops posted
     * answers; call() also checks isDestroyed for any answer already queued.
     */
    override fun onDestroy() {
        timers.forEach { it.cancel() }
        registration?.dispose()
        updates.close()
        worker.shutdownNow()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Registration handles its own steps; login and home leave the app; any other screen goes back
     * to start(), which reloads home or login.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        when {
            registration != null -> registration?.back()
            screen == "login" || screen == "home" -> super.onBackPressed()
            else -> start()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Codes 201 to 204 belong to registration documents and CAPTURE (205) to the area selfie;
        // a cancelled capture leaves the task in place and does nothing.
        if (requestCode in 201..204) registration?.documentResult(requestCode, resultCode, data)
        // Posted rather than run directly, so the photo is processed after the activity has
        // finished resuming.
        if (requestCode == CAPTURE && resultCode == RESULT_OK) capture?.let { handler.post(it) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Whatever the answer, updateLocation decides again; it checks the permission itself and
        // starts updates only when granted.
        updateLocation()
    }

    /**
     * Only fine location is checked; coarse location alone counts as not granted.
     */
    fun locationGranted() = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Long toast; it is also call()'s default fail handler.
     */
    fun message(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    /**
     * Runs the API call on the worker and hands its answer to done on the main thread, while the
     * screen that asked is still shown (or always, where bound is false). A refusal goes to fail;
     * a refused session ends it.
     */
    internal fun call(name: String, payload: JSONObject = JSONObject(), bound: Boolean = true, fail: (String) -> Unit = ::message, done: (JSONObject) -> Unit) {
        // Version and token are captured now: a screen change while the call runs drops the
        // answer, and the token sent decides whether a 401 means an expired session.
        val version = viewVersion
        val sent = token
        worker.execute {
            val result = runCatching { Api.call(this, name, sent, payload) }
            handler.post {
                // Answers for a destroyed activity are dropped; bound=false (used for position
                // reports) lets the answer land on any screen.
                if (isDestroyed || (bound && version != viewVersion)) return@post
                result.onSuccess(done).onFailure { e ->
                    when {
                        // A 401 for a request that carried a token logs out first, then shows the
                        // server's message over the login screen; a 401 on login itself falls to
                        // fail.
                        e is Api.Refused && e.status == 401 && sent.isNotEmpty() -> { logout(); message(e.message!!) }
                        e is Api.Refused -> fail(e.message!!)
                        else -> fail("Não foi possível conectar ao servidor. Confira a conexão.")
                    }
                }
            }
        }
    }

    /** Clears body and footer for a new screen, with a heading whose back icon returns to start(). */
    private fun page(name: String, title: String? = null) {
        // Each new screen cancels the old countdowns and releases registration before bumping
        // viewVersion, so nothing from the old screen keeps running.
        timers.forEach { it.cancel() }
        timers.clear()
        registration?.dispose()
        registration = null
        screen = name
        viewVersion += 1
        body.removeAllViews()
        footer.removeAllViews()
        // Footer starts hidden on every screen; register() is the one screen that shows it again.
        footer.visibility = View.GONE
        // Screens without a title (login, home, registration) get no heading row.
        if (title == null) return
        val heading = Ui.row(this)
        heading.addView(Icon(this, "back").apply { contentDescription = "Voltar"; setOnClickListener { start() } }, LinearLayout.LayoutParams(Ui.dp(this, 36), Ui.dp(this, 40)))
        heading.addView(Ui.text(this, title, 20f, true))
        body.addView(heading, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = Ui.dp(this@MainActivity, 12) })
    }

    /**
     * Any token, even an expired one, opens home; a 401 from the home call then logs out.
     */
    private fun start() = if (token.isEmpty()) login() else home()

    /**
     * Adds a full-width child to body with a top margin given in dp.
     */
    private fun add(view: View, top: Int = 10) = body.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(this@MainActivity, top) })

    private fun note(text: String, parent: LinearLayout = body) = parent.addView(Ui.text(this, text, 14f, color = Ui.muted), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(this@MainActivity, 4) })

    /**
     * Single-line field styled like the rest of the app; type sets the keyboard and input class.
     */
    private fun input(hint: String, type: Int = InputType.TYPE_CLASS_TEXT) = EditText(this).apply {
        this.hint = hint; inputType = type; setSingleLine(); textSize = 15f; typeface = Ui.font(context)
        setTextColor(Ui.ink); setHintTextColor(Ui.muted); background = Ui.shape(context, Color.WHITE, 9)
        setPadding(Ui.dp(context, 12), Ui.dp(context, 10), Ui.dp(context, 12), Ui.dp(context, 10))
    }

    private fun iconField(icon: String, field: EditText) = Ui.row(this).apply {
        addView(Icon(context, icon, Ui.muted), LinearLayout.LayoutParams(Ui.dp(context, 36), Ui.dp(context, 36)))
        addView(field, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }

    /**
     * A null transformationMethod shows the password in clear text, so the eye icon toggles
     * between null and the password transformation.
     */
    private fun login() {
        page("login")
        add(Ui.brand(this, true), 24)
        val user = input("Login (CPF ou e-mail)")
        val password = input("Senha").apply { transformationMethod = PasswordTransformationMethod.getInstance() }
        add(iconField("user", user), 28)
        add(iconField("lock", password).apply {
            addView(Icon(context, "eye", Ui.muted).apply {
                contentDescription = "Mostrar senha"
                setOnClickListener { password.transformationMethod = if (password.transformationMethod == null) PasswordTransformationMethod.getInstance() else null }
            }, LinearLayout.LayoutParams(Ui.dp(context, 36), Ui.dp(context, 36)))
        })
        add(Ui.button(this, "Entrar", true) {
            val login = user.text.toString().trim()
            // The login is trimmed, the password is not; either one empty stops before any
            // request.
            if (login.isEmpty() || password.text.isEmpty()) return@button message("Informe login e senha.")
            // The token is still empty here, so a 401 from a wrong password goes to message
            // instead of logout.
            call("login", JSONObject().put("login", login).put("password", password.text.toString())) {
                // Token is kept in memory and persisted before home() so later calls and the next
                // launch use it.
                token = it.getString("token")
                session.write(token)
                home()
            }
        }, 18)
        add(Ui.button(this, "Criar cadastro") { register() })
        add(Ui.button(this, "Conexão") { connection() })
    }

    /**
     * Clears the stored session and the in-memory state, stops GPS updates and shows login; the
     * server is not told.
     */
    private fun logout() {
        session.clear()
        token = ""
        online = false
        stopLocation()
        login()
    }

    /**
     * Shows the address Api.base resolves now and lets a new one be saved to letsgo_config after
     * connectionProblem accepts it.
     */
    private fun connection() {
        page("connection", "Conexão")
        note("Endereço atual: ${Api.base(this)}")
        val address = input("Endereço da API", InputType.TYPE_TEXT_VARIATION_URI).apply { setText(Api.base(context)) }
        add(address)
        add(Ui.button(this, "Salvar endereço", true) {
            val value = address.text.toString().trim()
            // problem ends up as the refusal reason or, after saving and redrawing this screen,
            // the success text; either way message shows it.
            val problem = connectionProblem(value) ?: run {
                config.edit().putString("api_url", value).apply()
                connection()
                "Endereço salvo."
            }
            message(problem)
        })
        // The manual flag is passed to the update check here only, not from onResume.
        add(Ui.button(this, "Verificar atualizações") { updates.check(manual = true) })
        add(Ui.button(this, "Voltar") { start() })
    }

    /**
     * Terms are loaded while login is still shown, so leaving login before they arrive drops them;
     * only then is the registration screen built.
     */
    private fun register() {
        call("legal", fail = { message("Não foi possível carregar os termos. Tente novamente.") }) { legal ->
            page("registration")
            footer.visibility = View.VISIBLE
            // RegistrationFlow gets a cancel path back to login and a submit path that reports
            // success or failure through done.
            registration = RegistrationFlow(this, body, footer, legal, { login() }) { candidate, done ->
                call("register", candidate, fail = { registration?.showError(it); done(false) }) {
                    done(true)
                    login()
                    message("Cadastro enviado para análise. Você poderá receber chamados após a aprovação.")
                }
            }.also { it.show() }
        }
    }

    /**
     * Static parts are built first; the home answer fills the name, approval status and chart
     * later, and is dropped if another screen opened meanwhile.
     */
    private fun home() {
        page("home")
        val top = Ui.row(this)
        top.addView(Ui.brand(this), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        top.addView(Ui.button(this, "Sair") { logout() })
        add(top, 0)
        val name = Ui.text(this, "Olá!", 20f, true)
        add(name, 16)
        val status = Ui.text(this, "", 14f, color = Ui.muted)
        add(status, 4)
        add(Ui.button(this, if (online) "Ficar offline" else "Ficar online", true) { switchOnline(!online) })
        val gps = Ui.text(this, "", 14f, true, Ui.dark)
        add(gps)
        // Posted with the current viewVersion so the updater can tell when home is no longer
        // shown.
        handler.post(DashboardGpsUpdater(this, viewVersion, gps))
        // Map starts at the last stored position; a missing or unparsable value gives null
        // coordinates.
        add(PositionMap(this, config.getString("gps_lat", null)?.toDoubleOrNull(), config.getString("gps_lng", null)?.toDoubleOrNull()).apply { minimumHeight = Ui.dp(context, 160) })
        val chart = Ui.card(this)
        chart.addView(Ui.text(this, "Ganhos dos últimos dias", 15f, true))
        add(chart, 12)
        // Each label opens its screen through a function reference.
        listOf("Chamados" to ::offers, "Entrega atual" to ::delivery, "Financeiro" to ::finance, "Dados de recebimento" to ::area, "Conexão" to ::connection)
            .forEach { (label, open) -> add(Ui.button(this, label) { open() }, 8) }
        updates.presentPending()
        call("home") { h ->
            name.text = "Olá, ${h.getString("name")}"
            status.text = if (h.getString("status") == "approved") "Cadastro aprovado" else "Cadastro em análise: aguarde a aprovação para receber chamados."
            val days = h.getJSONArray("days")
            // Each day entry gives a label and a value turned into Float for ServicesChart.
            chart.addView(ServicesChart(this, (0 until days.length()).map { days.getJSONObject(it).let { d -> d.getString("label") to d.getDouble("value").toFloat() } }), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 150)))
            // When the server's online flag differs, home is rebuilt with it; e.g. local false and
            // server true redraws with "Ficar offline", and the second answer then matches, ending
            // the loop.
            if (h.getBoolean("online") != online) { online = h.getBoolean("online"); home() }
        }
    }

    /**
     * online takes the server's answer, not the requested value, so a refused switch leaves the
     * old state.
     */
    private fun switchOnline(value: Boolean) = call("online", JSONObject().put("online", value)) {
        online = it.getBoolean("online")
        // Permission request code 1; until it is answered updateLocation stops updates, and
        // onRequestPermissionsResult runs it again.
        if (online && !locationGranted()) requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
        updateLocation()
        home()
    }

    /** Location updates run only while online with permission; each accepted position is kept. */
    private fun updateLocation() {
        // Any missing condition (offline, no permission, no token) stops updates rather than
        // leaving them running.
        if (!online || !locationGranted() || token.isEmpty()) return stopLocation()
        if (gpsListener != null) return
        val listener = LocationListener { location ->
            call("position", JSONObject().put("lat", location.latitude).put("lng", location.longitude), bound = false) {
                config.edit()
                    .putString("gps_lat", location.latitude.toString())
                    .putString("gps_lng", location.longitude.toString())
                    .putLong("gps_sent_at", System.currentTimeMillis())
                    .apply()
            }
        }
        // Set before requesting so a repeat call returns early at the check above.
        gpsListener = listener
        // GPS provider at most every 5 s with no minimum distance, callbacks on the main looper
        // where call() expects to run.
        getSystemService(LocationManager::class.java)!!.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5_000L, 0f, listener, Looper.getMainLooper())
    }

    private fun stopLocation() {
        // Removes the listener only when one is registered, then forgets it.
        gpsListener?.let { getSystemService(LocationManager::class.java)!!.removeUpdates(it) }
        gpsListener = null
    }

    /**
     * arrived marks when the answer was handled; each offer's window is measured from it with
     * elapsedRealtime, which is not changed by clock adjustments.
     */
    private fun offers() {
        page("offers", "Chamados")
        call("offers") { answer ->
            val arrived = SystemClock.elapsedRealtime()
            val list = answer.getJSONArray("offers")
            // The empty-list note depends on the local online flag.
            if (list.length() == 0) note(if (online) "Nenhum chamado aberto agora." else "Fique online para receber chamados.")
            for (i in 0 until list.length()) {
                val offer = list.getJSONObject(i)
                val card = orderCard(offer)
                // The detail screen gets the same arrived time, so its countdown continues from
                // the list's reference instead of restarting.
                val open = Ui.button(this, "Ver chamado", true) { offer(offer, arrived) }
                card.addView(open, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(this@MainActivity, 8) })
                // Each timer is kept in timers so page() cancels it when this screen is left.
                timers += OffersTimer(OfferWindow.remainingMillis(offer.getLong("window"), SystemClock.elapsedRealtime() - arrived), open).start()
                add(card)
            }
        }
    }

    /** The store, the addresses and the fee of an offer or a delivery. */
    private fun orderCard(order: JSONObject) = Ui.card(this).apply {
        // fee is in cents and is formatted through reais.
        addView(Ui.text(context, order.getString("store"), 17f, true))
        note("Coleta: ${order.getString("pickup")}", this)
        note("Entrega: ${order.getString("dropoff")}", this)
        addView(Ui.text(context, "Taxa: ${reais(order.getLong("fee"))}", 16f, true, Ui.dark))
    }

    /**
     * Accept opens the delivery from the answer; decline reloads the offer list.
     */
    private fun offer(offer: JSONObject, arrived: Long) {
        page("offer", "Chamado")
        add(orderCard(offer))
        val ring = CountdownRing(this)
        body.addView(ring, LinearLayout.LayoutParams(Ui.dp(this, 130), Ui.dp(this, 130)).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = Ui.dp(this@MainActivity, 12) })
        val id = JSONObject().put("id", offer.getLong("id"))
        val accept = Ui.button(this, "Aceitar", true) { call("accept", id) { showDelivery(it.getJSONObject("delivery")) } }
        val decline = Ui.button(this, "Recusar") { call("decline", id) { offers() } }
        add(accept)
        add(decline, 8)
        // The detail countdown uses the original arrival time plus everything elapsed since, so
        // the ring and the list agree.
        timers += OfferDetailTimer(OfferWindow.remainingMillis(offer.getLong("window"), SystemClock.elapsedRealtime() - arrived), ring, accept, decline, this).start()
    }

    private fun delivery() {
        page("delivery", "Entrega atual")
        // A missing or null delivery shows the note instead of the steps.
        call("delivery") { answer -> answer.optJSONObject("delivery")?.let(::showDelivery) ?: note("Nenhuma entrega em andamento.") }
    }

    /**
     * States move accepted, picked_up, returning, completed; completed shows only the note, and
     * any other state is treated as the return step.
     */
    private fun showDelivery(delivery: JSONObject) {
        page("delivery", "Entrega atual")
        val state = delivery.getString("state")
        add(DeliveryProgress(this, state).apply { minimumHeight = Ui.dp(context, 52) })
        add(orderCard(delivery))
        if (state == "completed") return note("Entrega concluída. A taxa foi creditada no seu saldo.")
        // Navigation points at the dropoff after pickup, and at the pickup address in every other
        // open state.
        val heading = if (state == "picked_up") delivery.getString("dropoff") else delivery.getString("pickup")
        add(Ui.button(this, "Navegar", true) { open(Uri.parse("geo:0,0?q=" + Uri.encode(heading))) })
        // Only digits of the phone are kept, after the 55 prefix of the link.
        add(Ui.button(this, "Falar com a loja") { open(Uri.parse("https://wa.me/55" + delivery.getString("phone").filter(Char::isDigit))) }, 8)
        val (label, next) = when (state) {
            "accepted" -> "Confirmar coleta" to "picked_up"
            "picked_up" -> "Confirmar entrega" to "returning"
            else -> "Concluir retorno" to "completed"
        }
        add(Ui.button(this, label, true) {
            // Sends the next state; the delivery in the answer redraws this screen.
            call("advance", JSONObject().put("id", delivery.getLong("id")).put("state", next)) { showDelivery(it.getJSONObject("delivery")) }
        }, 16)
    }

    /**
     * A missing app to handle the URI is caught and reported instead of crashing.
     */
    private fun open(uri: Uri) = runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }.onFailure { message("Nenhum aplicativo disponível para abrir.") }

    /**
     * Keeps the answer and fresh row lists, then draws from them; later redraws need no new
     * request.
     */
    private fun finance() {
        page("finance", "Financeiro")
        call("finance") {
            financeData = it
            balanceRows = list(it.getJSONArray("rows"))
            txRows = list(it.getJSONArray("tx_rows"))
            drawFinance()
        }
    }

    /**
     * Draws only from financeData and the row lists, so the submit helpers can redraw after
     * changing them; amounts are in cents.
     */
    internal fun drawFinance() {
        page("finance", "Financeiro")
        val balance = financeData.getLong("balance")
        val summary = Ui.card(this)
        summary.addView(Ui.text(this, "Saldo", 14f, color = Ui.muted))
        summary.addView(Ui.text(this, reais(balance), 26f, true, Ui.dark))
        balanceRows.forEach { note("${it.getString("date")} · ${it.getString("description")} · ${reais(it.getLong("value"))}", summary) }
        add(summary, 0)

        val adjust = Ui.card(this)
        adjust.addView(Ui.text(this, "Ajuste de saldo", 16f, true))
        val kind = RadioGroup(this).apply {
            orientation = RadioGroup.HORIZONTAL
            addView(RadioButton(context).apply { id = CREDIT; text = "Crédito" })
            addView(RadioButton(context).apply { id = DEBIT; text = "Débito" })
        }
        val value = input("Valor (ex. 12,50)", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        adjust.addView(kind)
        adjust.addView(value)
        // The balance shown now is what the adjustment sends as previous_balance.
        val adjustment = MainActivityBalanceAdjustmentAction(kind, value, this, balance, balanceRows)
        adjust.addView(Ui.button(this, "Lançar ajuste", true) { adjustment() })
        add(adjust, 12)

        val cash = Ui.card(this)
        cash.addView(Ui.text(this, "Dinheiro em caixa", 16f, true))
        val places = financeData.getJSONArray("places")
        val names = (0 until places.length()).map { places.getJSONObject(it).getString("name") }
        names.forEachIndexed { i, place -> note("$place · ${reais(places.getJSONObject(i).getLong("amount"))}", cash) }
        txRows.forEach { note("${it.getString("description")} · ${reais(it.getLong("value"))}", cash) }
        // Both spinners list places by name in the order of the places array, so a selected
        // position is also an index into that array.
        fun spinner(selected: Int) = Spinner(this).apply { adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, names); setSelection(selected) }
        val from = spinner(0)
        // The destination defaults to the second place where there are two or more.
        val to = spinner(if (names.size > 1) 1 else 0)
        val opening = input("Valor de abertura", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        val counted = input("Valor contado", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        val moved = input("Valor a movimentar", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        val reason = input("Motivo")
        val reconciled = CheckBox(this).apply { text = "Valores conferidos" }
        note("De", cash); cash.addView(from); note("Para", cash); cash.addView(to)
        listOf(opening, counted, moved, reason, reconciled).forEach(cash::addView)
        // "location" is the payload key that carries the origin place id.
        val movement = MainActivityCashMovementAction(this, "location", balance, txRows, from, opening, counted, moved, reason, to, reconciled)
        cash.addView(Ui.button(this, "Registrar movimentação", true) { movement() })
        add(cash, 12)

        val bills = Ui.card(this)
        bills.addView(Ui.text(this, "Mensalidades", 16f, true))
        // Invoices are shown in the order InvoiceDueDateComparator gives; paid shows "Paga", any
        // other status "Em aberto".
        list(financeData.getJSONArray("invoices")).sortedWith(InvoiceDueDateComparator()).forEach {
            note("Vence ${it.getString("due_date")} · ${reais(it.getLong("amount"))} · ${if (it.getString("status") == "paid") "Paga" else "Em aberto"}", bills)
        }
        add(bills, 12)
    }

    private fun area() {
        page("area", "Dados de recebimento")
        call("area") { drawArea(it) }
    }

    /**
     * area holds the saved record shared by both forms, so a key change right after saving checks
     * against the new record.
     */
    internal fun drawArea(v: JSONObject) {
        page("area", "Dados de recebimento")
        val saved = v.optJSONObject("area")
        val area = Ref.ObjectRef<Any?>().apply { element = saved }
        val current = Ui.card(this)
        current.addView(Ui.text(this, v.getString("name"), 17f, true))
        note(saved?.let { "Chave Pix (${it.getString("type")}): ${it.getString("key")}" } ?: "Nenhum dado de recebimento salvo.", current)
        add(current, 0)

        val form = Ui.card(this)
        form.addView(Ui.text(this, if (saved == null) "Cadastrar recebimento" else "Atualizar recebimento", 16f, true))
        val types = RadioGroup(this)
        // Radio ids run 1 to 4 matching KEY_TYPES order; the saved type, if any, starts checked.
        KEY_TYPES.forEachIndexed { i, type -> types.addView(RadioButton(this).apply { id = i + 1; text = type; isChecked = type == saved?.optString("type") }) }
        val key = input("Chave Pix própria")
        val own = CheckBox(this).apply { text = "A chave está no meu nome" }
        val box = CheckBox(this).apply { text = "Confirmo que os dados estão corretos" }
        listOf(types, key, own, box).forEach(form::addView)
        val save = MainActivityAreaFormAction(box, this, saved != null, own, v, key, types, area)
        form.addView(Ui.button(this, "Salvar dados", true) { save() })
        add(form, 12)

        // The key-only form appears only when a record is already saved.
        if (saved != null) {
            val change = Ui.card(this)
            change.addView(Ui.text(this, "Trocar somente a chave", 16f, true))
            val newKey = input("Nova chave (${saved.getString("type")})")
            val newOwn = CheckBox(this).apply { text = "A chave está no meu nome" }
            val newBox = CheckBox(this).apply { text = "Confirmo a nova chave" }
            listOf(newKey, newOwn, newBox).forEach(change::addView)
            val changeKey = MainActivityAreaKeyFormAction(newBox, this, area, v, newOwn, newKey)
            change.addView(Ui.button(this, "Trocar chave", true) { changeKey() })
            add(change, 12)
        }

        val photo = Ui.card(this)
        photo.addView(Ui.text(this, "Selfie do cadastro", 16f, true))
        note(v.optJSONObject("selfie")?.let { "Enviada em ${it.getString("sent_at")}" } ?: "Nenhuma selfie enviada.", photo)
        // An existing selfie record is reused; otherwise a new one with type selfie is sent.
        photo.addView(Ui.button(this, "Nova selfie", true) { captureSelfie(v.optJSONObject("selfie") ?: JSONObject().put("type", "selfie")) })
        add(photo, 12)
    }

    /** Asks the camera app for a selfie (the front camera, or the back one where there is none). */
    private fun captureSelfie(document: JSONObject) {
        // The front camera is asked for when the device has one; both requested and actual facing
        // are sent with the photo.
        val facing = if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) "front" else "back"
        captureToken += 1
        // The old file is deleted so a stale photo is never read as the new one.
        val saved = File(cacheDir, "selfie.jpg").apply { delete() }
        // The guard "area:viewVersion" plus the token ties the result to this exact screen; the
        // frame is marked live and "front" is recorded as the facing first wanted.
        capture = MainActivityCaptureResultTask(this, "area:$viewVersion", saved.path, document, true, "front", facing, captureToken, ::normalizeFrame, ::assessCaptureQuality)
        runCatching {
            // The camera writes to a content URI under this package's capture authority; the flags
            // let it write there and read it.
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("content://$packageName.capture/selfie.jpg"))
                .putExtra("android.intent.extras.CAMERA_FACING", if (facing == "front") 1 else 0)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION), CAPTURE)
        }.onFailure { message("Nenhum aplicativo de câmera disponível.") }
    }

    companion object {
        /**
         * 205 stays outside the 201 to 204 range used by registration.
         */
        private const val CAPTURE = 205
        /**
         * Radio button ids in drawFinance, matched by submitBalanceAdjustment.
         */
        private const val CREDIT = 1
        private const val DEBIT = 2
        /**
         * Order matters: radio id i+1 maps back to the index here.
         */
        val KEY_TYPES = listOf("CPF", "Celular", "E-mail", "Aleatória")

        /**
         * Cents become a two-place decimal; 1250 gives "12.50" before Ui.money formats it.
         */
        fun reais(cents: Long) = Ui.money(BigDecimal.valueOf(cents, 2).toPlainString())

        /**
         * Assumes every element is an object; getJSONObject throws otherwise.
         */
        fun list(array: JSONArray) = MutableList(array.length()) { array.getJSONObject(it) }

        /** A positive or zero amount as a person types it ("12,50", "1.250,00", "7") in cents, else null. */
        fun cents(text: String): Long? {
            // e.g. "1.250,00" becomes "1250.00" and 125000 cents; "12,5" gives 1250; "12.50" and
            // "1,234" do not match and give null, as does any minus sign.
            val value = text.trim()
            if (!Regex("""\d{1,3}(\.\d{3})+(,\d{1,2})?|\d+(,\d{1,2})?""").matches(value)) return null
            return BigDecimal(value.replace(".", "").replace(',', '.')).movePointRight(2).toLong()
        }

        /** Why a new API address is refused, or null where it may be saved. */
        fun connectionProblem(value: String): String? = when {
            // Release builds also refuse hosts in private IPv4 ranges; debug builds accept them.
            !Endpoint.valid(value) -> "Endereço inválido. Use https://servidor/index.php."
            !BuildConfig.DEBUG && Endpoint.privateIpv4(URI(value).host) -> "Endereços de rede privada só são aceitos na versão de testes."
            else -> null
        }

        /** The key normalised for its type, or the reason it does not fit that type. */
        fun pixKey(type: String, key: String): Result<String> {
            // e.g. Celular "(11) 98765-4321" keeps 11987654321; letters are refused but other
            // symbols are ignored.
            val digits = key.filter(Char::isDigit)
            return when (type) {
                "CPF" -> if (RegistrationValidation.validCpf(digits)) Result.success(digits) else Result.failure(IllegalArgumentException("Confira o CPF da chave."))
                "Celular" -> if (digits.length in 10..11 && key.none(Char::isLetter)) Result.success(digits) else Result.failure(IllegalArgumentException("Informe o celular com DDD."))
                "E-mail" -> if (Patterns.EMAIL_ADDRESS.matcher(key.trim()).matches()) Result.success(key.trim()) else Result.failure(IllegalArgumentException("Confira o e-mail da chave."))
                else -> if (Regex("[0-9a-fA-F]{8}-([0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12}").matches(key.trim())) Result.success(key.trim().lowercase()) else Result.failure(IllegalArgumentException("A chave aleatória tem 32 letras e números com hífens."))
            }
        }

        /** Sends the area form: a key type, a key that fits it, and the confirmation ticked. */
        fun submitAreaForm(box: CheckBox, activity: MainActivity, editing: Boolean, own: CheckBox, v: JSONObject, key: EditText, types: RadioGroup, area: Ref.ObjectRef<Any?>) {
            // No choice gives id -1, index -2 and so null.
            val type = KEY_TYPES.getOrNull(types.checkedRadioButtonId - 1) ?: return activity.message("Escolha o tipo de chave.")
            sendArea(activity, "area-save", JSONObject().put("type", type).put("editing", editing), type, box, own, v, key, area)
        }

        /** Changes only the key of the record held in area, checked against that record's type. */
        fun submitAreaKeyForm(box: CheckBox, activity: MainActivity, area: Ref.ObjectRef<Any?>, v: JSONObject, own: CheckBox, key: EditText) {
            // Requires a record saved earlier or by this screen's save.
            val saved = area.element as? JSONObject ?: return activity.message("Salve os dados de recebimento primeiro.")
            sendArea(activity, "area-key", JSONObject(), saved.getString("type"), box, own, v, key, area)
        }

        private fun sendArea(activity: MainActivity, api: String, payload: JSONObject, type: String, box: CheckBox, own: CheckBox, v: JSONObject, key: EditText, area: Ref.ObjectRef<Any?>) {
            // Checks run in order: key fits the type, an own CPF key equals the profile document,
            // then the confirmation box.
            val value = pixKey(type, key.text.toString()).getOrElse { return activity.message(it.message!!) }
            if (own.isChecked && type == "CPF" && value != v.getString("document")) return activity.message("Uma chave CPF própria deve ser o seu CPF.")
            if (!box.isChecked) return activity.message("Confirme que os dados estão corretos.")
            // confirmed is always true here because an unticked box returned above.
            activity.call(api, payload.put("key", value).put("own", own.isChecked).put("confirmed", true)) { answer ->
                area.element = answer.getJSONObject("area")
                activity.message("Dados de recebimento salvos.")
                // v is updated with the new record before redrawing, so the header shows the new
                // key.
                activity.drawArea(v.put("area", area.element))
            }
        }

        /** Reads the saved photo scaled down to at most 1600 px a side, as RegistrationFlow does its selfie. */
        fun normalizeFrame(saved: Any): Any = RegistrationFlow.decodeSelfie(saved as String)

        /** Why the photo cannot be used (too small or too dark), or "" where it can. */
        fun assessCaptureQuality(frame: Any): Any {
            // Every 8th pixel in each direction is sampled; a side of at least 240 guarantees
            // samples, so count is never zero.
            val bitmap = frame as Bitmap
            if (minOf(bitmap.width, bitmap.height) < 240) return "A foto ficou pequena demais."
            var light = 0L
            var count = 0
            for (y in 0 until bitmap.height step 8) for (x in 0 until bitmap.width step 8) {
                val pixel = bitmap.getPixel(x, y)
                // Integer luma from weights 299, 587 and 114; a pure grey of 40 gives 40, below
                // the 50 limit.
                light += (299 * Color.red(pixel) + 587 * Color.green(pixel) + 114 * Color.blue(pixel)) / 1000
                count++
            }
            return if (light / count < 50) "A foto ficou escura demais." else ""
        }

        /**
         * Handles a capture result posted when the camera answered, with what was fixed when the
         * capture started: a result from an older capture or screen is dropped; the photo is
         * normalised, assessed and sent for its document.
         */
        fun handleCaptureResult(activity: MainActivity, guardDialog: String, guardSaved: String, guardDocument: JSONObject, liveFrame: Boolean, guardFacingBeforeDowngrade: String, guardCapturedFacing: String, guardSenderToken: Long, guardNormalizeFrame: (Any) -> Any, guardAssessCaptureQuality: (Any) -> Any) {
            // Destroyed activity, newer capture or a changed screen or version all drop the result
            // silently.
            if (activity.isDestroyed || guardSenderToken != activity.captureToken || guardDialog != "${activity.screen}:${activity.viewVersion}") return
            // A file that cannot be decoded asks for a new photo; the task stays set.
            val bitmap = runCatching { guardNormalizeFrame(guardSaved) as Bitmap }.getOrElse { return activity.message("Não foi possível ler a foto. Tire outra.") }
            val problem = guardAssessCaptureQuality(bitmap) as String
            if (problem.isNotEmpty()) return activity.message("$problem Tire outra selfie.")
            val output = ByteArrayOutputStream()
            // JPEG at quality 85, then Base64 without line breaks in the payload.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output)
            activity.capture = null
            // The answer is redrawn as the area screen, so it carries the same fields as the area
            // call.
            activity.call("area-photo", JSONObject().put("document", guardDocument.getString("type")).put("photo", Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP))
                .put("live", liveFrame).put("facing", guardCapturedFacing).put("facing_requested", guardFacingBeforeDowngrade)) {
                activity.message("Selfie enviada.")
                activity.drawArea(it)
            }
        }

        /** Sends a credit or debit adjustment against the balance that the screen showed. */
        fun submitBalanceAdjustment(kind: RadioGroup, valueInput: EditText, activity: MainActivity, previousBalance: Long, rows: MutableList<JSONObject>) {
            // Any id other than CREDIT or DEBIT, including no selection, stops here.
            val type = when (kind.checkedRadioButtonId) { CREDIT -> "credit"; DEBIT -> "debit"; else -> return activity.message("Escolha crédito ou débito.") }
            // Zero and unparsable amounts are refused.
            val value = cents(valueInput.text.toString())?.takeIf { it > 0 } ?: return activity.message("Informe um valor válido, como 12,50.")
            activity.call("balance-adjust", JSONObject().put("kind", type).put("value", value).put("previous_balance", previousBalance)) {
                // rows is the list drawFinance passed, so the new row shows after the redraw.
                rows.add(it.getJSONObject("row"))
                activity.financeData.put("balance", it.getLong("balance"))
                activity.drawFinance()
            }
        }

        /** Sends a movement of cash from one place to another, with the amounts that a person checked. */
        fun submitCashMovement(activity: MainActivity, locationField: String, previousBalance: Long, txRows: MutableList<JSONObject>, location: Spinner, opening: EditText, manual: EditText, movementValue: EditText, movementReason: EditText, toLocation: Spinner, reconciled: CheckBox) {
            // Checks run in order: amount above zero, reason, different places, opening, counted;
            // zero is accepted for opening and counted.
            val value = cents(movementValue.text.toString())?.takeIf { it > 0 } ?: return activity.message("Informe um valor válido, como 12,50.")
            val reason = movementReason.text.toString().trim().ifEmpty { return activity.message("Informe o motivo da movimentação.") }
            if (location.selectedItemPosition == toLocation.selectedItemPosition) return activity.message("Escolha locais diferentes de origem e destino.")
            val openingValue = cents(opening.text.toString()) ?: return activity.message("Informe o valor de abertura.")
            val counted = cents(manual.text.toString()) ?: return activity.message("Informe o valor contado.")
            val places = activity.financeData.getJSONArray("places")
            // Spinner positions index the places array, which names were built from in the same
            // order.
            activity.call("cash-move", JSONObject().put(locationField, places.getJSONObject(location.selectedItemPosition).getString("id"))
                .put("to_location", places.getJSONObject(toLocation.selectedItemPosition).getString("id"))
                .put("opening", openingValue).put("counted", counted).put("value", value).put("reason", reason)
                .put("reconciled", reconciled.isChecked).put("previous_balance", previousBalance)) {
                txRows.add(it.getJSONObject("row"))
                // Places are replaced with the server's amounts before redrawing.
                activity.financeData.put("places", it.getJSONArray("places"))
                activity.drawFinance()
            }
        }
    }
}
