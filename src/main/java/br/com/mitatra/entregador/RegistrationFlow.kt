/*
 * Runs a seven-step courier sign-up wizard, rebuilding the supplied body and footer layouts on
 * every step change. Answers persist in values and Base64 files in attachments, while fields holds
 * only the inputs of the page on screen, so save() must copy them into values before any page
 * change or redraw. Continue validates the current step; the last step packs everything into one
 * JSONObject for onSubmit and waits on its callback. CEP lookups and file reads run on worker
 * threads and post back to the main thread, where disposed and the current page decide whether
 * results apply.
 */
package br.com.mitatra.entregador

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.util.Base64
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The activity is used for dialogs, pickers and results; onExit is called when backing out of the
 * first step, and onSubmit receives the finished candidate plus a callback whose Boolean tells the
 * flow whether to restore the submit button.
 */
class RegistrationFlow(
    private val activity: Activity,
    private val body: LinearLayout,
    private val footer: LinearLayout,
    private val legal: JSONObject,
    private val onExit: () -> Unit,
    private val onSubmit: (JSONObject, (Boolean) -> Unit) -> Unit,
) {
    /**
     * Index of the visible step, 0 to 6; it indexes pages, icons, hints and the required-field
     * lists in validate(), so adding a step means extending all of them.
     */
    private var page = 0
    /**
     * Set together with privacy by the single checkbox on step 5; both must be true for steps 5
     * and 6 to pass validate().
     */
    private var accepted = false
    private var privacy = false
    /**
     * True while a submission is pending; show() creates every footer button disabled and relabels
     * the primary one while it is set.
     */
    private var busy = false
    /**
     * Once set by dispose(), show(), showError() and posted async results do nothing.
     */
    private var disposed = false
    /**
     * Every answer typed or chosen so far, keyed by the same names sent to onSubmit; birth_date is
     * kept as ISO yyyy-MM-dd.
     */
    private val values = mutableMapOf<String, String>()
    /**
     * Base64 file contents keyed by selfie, cnh or crlv; step 3 requires exactly these three.
     */
    private val attachments = mutableMapOf<String, String>()
    /**
     * Inputs of the page currently drawn only; show() clears it, so save() never reads views from
     * an earlier page.
     */
    private val fields = mutableMapOf<String, EditText>()
    /**
     * Error label of the current page, recreated by each show().
     */
    private var error: TextView? = null
    private val ink = Ui.ink
    private val green = Ui.dark
    private val mint = Ui.dark
    private val muted = Ui.muted
    /**
     * Step titles indexed by page; show() also puts the current title in the progress banner.
     */
    private val pages = listOf(
        "Dados pessoais",
        "Veículo",
        "Endereço",
        "Documentos",
        "Acesso e recebimento",
        "Termos e compromisso",
        "Revisar cadastro"
    )

    /**
     * Main-thread handler used to bring worker results back to the views.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Drops the stored answers and files; later redraws and pending async results are ignored.
     */
    fun dispose() { disposed = true; attachments.clear(); values.clear() }

    /**
     * Converts dp to pixels, rounding to nearest: at density 2.75, dp(14) gives 14 × 2.75 + 0.5 =
     * 39.0, so 39 px.
     */
    private fun dp(n: Int) = (n * activity.resources.displayMetrics.density + 0.5f).toInt()
    /**
     * Rounded 14 dp box with a 1 dp border, used for secondary buttons and inputs.
     */
    private fun background(color: Int, stroke: Int = Color.parseColor("#E3E5E4")) =
        GradientDrawable().apply { setColor(color); cornerRadius = dp(14).toFloat(); setStroke(dp(1), stroke) }
    private fun text(value: String, size: Float = 15f, color: Int = ink) =
        TextView(activity).apply { text = value; textSize = size; setTextColor(color); typeface = Typeface.create("sans-serif", Typeface.NORMAL) }
    /**
     * Builds a button whose enabled state is fixed from busy at creation time, which is why a
     * redraw is needed after busy changes.
     */
    private fun action(label: String, primary: Boolean = false, click: () -> Unit) =
        Button(activity).apply {
            text = label; isAllCaps = false; textSize = 15f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setTextColor(if (primary) Color.WHITE else ink)
            background = if (primary) Ui.gradient(activity, 9) else background(Color.WHITE)
            // Clears the theme tint and press animation so the custom drawable shows as set.
            backgroundTintList = null; stateListAnimator = null
            setPadding(dp(10), dp(10), dp(10), dp(10)); minHeight = dp(44)
            isEnabled = !busy
            setOnClickListener { click() }
        }

    /**
     * Copies each visible input into values. A birth date shown as dd/MM/yyyy is stored as ISO,
     * e.g. 05/03/1990 becomes 1990-03-05; text that does not parse is stored as empty, which later
     * fails the required check.
     */
    private fun save() {
        fields.forEach { (key, field) ->
            var value = field.text.toString()
            if (key == "birth_date" && value.contains('/')) {
                value = runCatching { LocalDate.parse(value, DateTimeFormatter.ofPattern("dd/MM/yyyy")).toString() }
                    .getOrDefault("")
            }
            values[key] = value
        }
    }

    /**
     * Saves first so the current page's input survives; on step 0 the flow is left through onExit
     * instead of moving back.
     */
    fun back() {
        save()
        if (page == 0) onExit() else { page -= 1; show() }
    }

    /**
     * Lays two equal-width columns side by side, 8 dp apart, then lets each callback fill its
     * column; the row is attached before the callbacks run.
     */
    private fun pair(parent: LinearLayout, left: (LinearLayout) -> Unit, right: (LinearLayout) -> Unit) {
        val row = Ui.row(activity)
        val a = Ui.column(activity)
        val b = Ui.column(activity)
        row.addView(a, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(8) })
        row.addView(b, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        parent.addView(row)
        left(a)
        right(b)
    }

    /**
     * Header row of the card: icon on a tinted circle, the step title and a short note.
     */
    private fun intro(card: LinearLayout, title: String, note: String, icon: String) {
        val row = Ui.row(activity)
        row.addView(Icon(activity, icon, mint).apply { background = Ui.shape(activity, Ui.tint, 25, false) }, LinearLayout.LayoutParams(dp(44), dp(44)).apply { marginEnd = dp(10) })
        val labels = Ui.column(activity)
        labels.addView(Ui.text(activity, title, 18f, true))
        labels.addView(text(note, 12f, muted))
        row.addView(labels, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        card.addView(row)
    }

    /**
     * Rebuilds body and footer from scratch for the current page. Inputs are recreated from
     * values, so callers save() before calling it whenever the user may have typed something.
     */
    fun show() {
        if (disposed) return
        body.removeAllViews()
        footer.removeAllViews()
        footer.visibility = View.VISIBLE
        fields.clear()

        val heading = Ui.row(activity)
        heading.addView(Icon(activity, "back").apply { contentDescription = "Voltar"; setOnClickListener { back() } }, LinearLayout.LayoutParams(dp(36), dp(40)))
        heading.addView(Ui.text(activity, "Criar cadastro", 20f, true))
        body.addView(heading)

        // Progress banner: the step counter and title, then one marker per step.
        val progress = Ui.column(activity, 12)
        progress.background = Ui.gradient(activity)
        val stage = Ui.row(activity)
        stage.addView(text("Etapa ${page + 1} de 7", 14f, Color.WHITE), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        stage.addView(text(pages[page], 13f, Color.WHITE))
        progress.addView(stage)
        val track = Ui.row(activity)
        val labels = listOf("Dados", "Veículo", "Endereço", "Docs", "Conta", "Termos", "Concluir")
        // Markers: for page 2, steps 0 and 1 show ✓, step 2 shows a white ●, and steps 3 to 6 show
        // a pale ●.
        for (index in 0..6) {
            track.addView(Ui.column(activity).apply {
                gravity = Gravity.CENTER
                addView(text(if (index < page) "✓" else "●", 17f, if (index <= page) Color.WHITE else Color.parseColor("#82AEB7")), LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(25)))
                addView(text(labels[index], 9f, Color.WHITE))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        progress.addView(track, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
        body.addView(progress, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8); bottomMargin = dp(12) })

        val card = Ui.card(activity)
        body.addView(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // icons and hints are indexed by page like pages; the review rows also reuse icons by
        // target page.
        val icons = listOf("user", "orders", "pin", "offers", "lock", "lock", "check")
        val hints = listOf("Informe seus dados para criar o cadastro de entregador.", "Informe o veículo utilizado nas entregas.", "Informe seu endereço principal.", "Envie os documentos necessários para análise.", "Defina sua senha e, se quiser, informe seu Pix.", "Leia os compromissos antes de concluir o cadastro.", "Confira os dados. Você pode editar antes de enviar.")
        intro(card, pages[page], hints[page], icons[page])

        // Step 0: identity and contact. The keys used here must match the required list for page 0
        // in validate().
        if (page == 0) {
            field(card, "name", "Nome completo *", "Como consta na CNH", InputType.TYPE_TEXT_FLAG_CAP_WORDS)
            pair(card, { field(it, "document", "CPF *", "Somente números", InputType.TYPE_CLASS_NUMBER) }, { dateField(it) })
            field(card, "phone", "WhatsApp com DDD *", "Ex. 66999999999", InputType.TYPE_CLASS_PHONE)
            field(card, "email", "E-mail *", "seuemail@exemplo.com", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
            field(card, "cnpj", "CNPJ/MEI (opcional)", "Opcional", InputType.TYPE_CLASS_NUMBER)
        } else if (page == 1) {
            // Step 1: vehicle; plate and year are normalised and checked in validate().
            select(card, "vehicle", "Tipo de veículo", listOf("Moto", "Carro"))
            field(card, "model", "Marca e modelo", "Ex. Honda CG 160")
            pair(card, { field(it, "plate", "Placa *", "Ex. ABC1D23", InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) }, { field(it, "year", "Ano *", "Ex. 2026", InputType.TYPE_CLASS_NUMBER) })
            card.addView(text("Documentação válida. O veículo deve estar regular para realizar as entregas.", 13f, muted), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(14) })
        } else if (page == 2) {
            field(card, "cep", "CEP", "Somente números", InputType.TYPE_CLASS_NUMBER)
            // The lookup fills street, district, city and uf from the CEP typed above.
            card.addView(action("Buscar CEP") { lookupCep() })
            field(card, "street", "Rua", "Nome do logradouro")
            pair(card, { field(it, "number", "Número *", "Número ou S/N") }, { field(it, "district", "Bairro *", "Nome do bairro") })
            field(card, "complement", "Complemento (opcional)", "Opcional")
            pair(card, { field(it, "city", "Cidade *", "Alta Floresta") }, { select(it, "uf", "UF *", listOf("MT", "AC", "AL", "AP", "AM", "BA", "CE", "DF", "ES", "GO", "MA", "MS", "MG", "PA", "PB", "PR", "PE", "PI", "RJ", "RN", "RS", "RO", "RR", "SC", "SP", "SE", "TO")) })
        } else if (page == 3) {
            // Step 3: files are read, size-checked and type-checked in documentResult().
            card.addView(text("Arquivos legíveis, até 2 MB por documento.", 13f, muted))
            card.addView(action("Capturar selfie") {
                // Saved before leaving for the camera so the redraw after the result keeps typed
                // values.
                save()
                val uri = Uri.parse("content://${activity.packageName}.capture/selfie.jpg")
                runCatching {
                    // Request 204 tells documentResult() to read the photo written by the camera
                    // rather than a picked document; if no camera app can start, an error is shown
                    // instead.
                    activity.startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION), 204)
                }.onFailure { showError("Selecione um JPG da sua selfie.") }
            })
            document(card, "selfie", "Selfie", "Foto do rosto em JPG", 201)
            document(card, "cnh", "CNH", "JPG ou PDF", 202)
            document(card, "crlv", "CRLV-e", "JPG ou PDF", 203)
        } else if (page == 4) {
            // Step 4: password rules and the Pix pair are enforced in validate().
            field(card, "password", "Criar senha", "12 caracteres e um número", InputType.TYPE_TEXT_VARIATION_PASSWORD, true)
            field(card, "password_confirmation", "Confirmar senha", "Digite novamente", InputType.TYPE_TEXT_VARIATION_PASSWORD, true)
            // Toggles masking on every current input whose key starts with password; the toggle is
            // not kept, so a redraw masks them again.
            val eye = CheckBox(activity).apply {
                text = "Mostrar senhas"; buttonTintList = ColorStateList.valueOf(green)
                setOnCheckedChangeListener { _, checked -> fields.forEach { (key, field) -> if (key.startsWith("password")) field.transformationMethod = if (checked) null else PasswordTransformationMethod.getInstance() } }
            }
            card.addView(eye)
            card.addView(text("Dados para acerto (Pix) · opcional", 17f, green))
            // Optional select: choosing 'Não informar' clears pix_type.
            select(card, "pix_type", "Tipo de chave", listOf("CPF", "Celular", "E-mail", "Aleatória"), true)
            field(card, "pix_key", "Chave Pix própria", "Opcional")
            card.addView(text("O acerto é feito pelo estabelecimento, conforme o vínculo.", 12f, muted))
        } else if (page == 5) {
            // Step 5: fixed commitments, links to the full legal texts, and one acceptance
            // checkbox.
            listOf(
                "Cuidar das embalagens" to "Manusear pedidos com cuidado, evitando danos e derramamentos.",
                "Manter pacotes lacrados" to "Não abrir nem violar os pacotes.",
                "Preservar dados de clientes e entregas" to "Manter sigilo e usar informações apenas para a entrega.",
                "Pagar a mensalidade contratada" to "Conferir e aceitar as condições comerciais antes da ativação."
            ).forEach { (title, note) ->
                card.addView(Ui.text(activity, title, 15f, true), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(14) })
                card.addView(text(note, 13f, muted))
            }
            listOf("Ver termos completos" to "terms", "Política de privacidade" to "privacy").forEach { (label, key) ->
                card.addView(action(label) {
                    // Shows the legal text stored under terms or privacy; a missing key yields an
                    // empty message.
                    AlertDialog.Builder(activity).setTitle(label).setMessage(legal.optString(key)).setPositiveButton("Fechar", null).show()
                })
            }
            card.addView(CheckBox(activity).apply {
                text = "Li e aceito os termos e a política de privacidade."
                // Starts checked only when both flags are already true, e.g. when returning from
                // the review.
                isChecked = accepted && privacy; buttonTintList = ColorStateList.valueOf(green)
                setOnCheckedChangeListener { _, checked -> accepted = checked; privacy = checked }
            })
        } else {
            // Step 6: review summary, one row per editable step paired with the page it jumps back
            // to.
            listOf(
                Triple(0, "Dados pessoais", values["name"] ?: ""),
                Triple(1, "Veículo", "${values["model"] ?: ""} · ${values["plate"] ?: ""}"),
                Triple(2, "Endereço", "${values["city"] ?: ""} / ${values["uf"] ?: ""}"),
                Triple(3, "Documentos", "Selfie, CNH e CRLV-e"),
                Triple(4, "Acesso e Pix", "Senha definida")
            ).forEach { (targetPage, titleText, detail) ->
                val row = Ui.row(activity).apply { setPadding(0, dp(12), 0, dp(12)) }
                row.addView(Icon(activity, icons[targetPage], mint), LinearLayout.LayoutParams(dp(32), dp(32)).apply { marginEnd = dp(8) })
                row.addView(Ui.column(activity).apply { addView(Ui.text(activity, titleText, 15f, true)); addView(text(detail, 12f, muted)) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // Jumps straight to the target step without save(); the review page registers no
                // inputs, so nothing typed is dropped.
                row.addView(text("Editar", 13f, mint).apply { minHeight = dp(44); gravity = Gravity.CENTER; setOnClickListener { page = targetPage; show() } })
                card.addView(row)
            }
            card.addView(text(if (accepted && privacy) "✓ Termos aceitos" else "Leia e aceite os termos na etapa anterior.", 14f, mint))
            card.addView(text("Seu cadastro será analisado pela administração. A aprovação é necessária para receber chamados.", 12f, muted))
        }

        // Fresh hidden error label for this page; showError() fills and reveals it.
        error = text("", 14f, Color.parseColor("#953B43")).apply { visibility = View.GONE }
        body.addView(error, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
        // Same behaviour as back(): save, then leave on step 0 or go one step back.
        footer.addView(action(if (page == 0) "Voltar ao login" else "Voltar") { save(); if (page == 0) onExit() else { page -= 1; show() } }, LinearLayout.LayoutParams(0, dp(46), 1f).apply { marginEnd = dp(8) })
        // Primary action: validate the current step, then either advance or, on the review step,
        // submit.
        footer.addView(action(if (busy) "Enviando…" else if (page == 6) "Enviar para análise" else "Continuar", true) {
            save()
            val problem = validate()
            if (problem != null) return@action showError(problem)
            if (page < 6) { page += 1; show() } else {
                // busy is set and the page redrawn before submitting, so both footer buttons come
                // back disabled and the label reads 'Enviando…'.
                busy = true
                show()
                val candidate = JSONObject()
                // Passwords are sent exactly as typed; every other value is trimmed.
                values.forEach { (key, value) -> candidate.put(key, if (key.startsWith("password")) value else value.trim()) }
                // legal must contain version and hash, since getString throws on a missing key.
                candidate.put("terms_accepted", accepted)
                    .put("privacy_acknowledged", privacy)
                    .put("terms_version", legal.getString("version"))
                    .put("terms_hash", legal.getString("hash"))
                // Attachments go as a nested object of Base64 strings keyed by document name.
                candidate.put("documents", JSONObject(attachments))
                // On failure, with the flow still alive, the disabled footer is re-enabled in
                // place and the second child, the submit button, gets its label back; on success
                // nothing is redrawn here.
                onSubmit(candidate) { ok ->
                    busy = false
                    if (!ok && !disposed) {
                        for (i in 0 until footer.childCount) footer.getChildAt(i).isEnabled = true
                        (footer.getChildAt(1) as Button).text = "Enviar para análise"
                    }
                }
            }
        }, LinearLayout.LayoutParams(0, dp(46), 1f))
        // Scroll back to the top once the new page has been laid out.
        (body.parent as? ScrollView)?.post { (body.parent as? ScrollView)?.scrollTo(0, 0) }
    }

    /**
     * Strips non-digits and requires exactly 8, e.g. 12345-678 becomes 12345678, then queries
     * ViaCEP off the main thread.
     */
    private fun lookupCep() {
        save()
        val cep = values["cep"].orEmpty().filter(Char::isDigit)
        if (cep.length != 8) return showError("Informe um CEP de 8 números.")
        // A new single-thread executor per lookup, shut down by its own task once the request
        // ends.
        val worker = Executors.newSingleThreadExecutor()
        worker.execute {
            val result = runCatching {
                val connection = (URL("https://viacep.com.br/ws/$cep/json/").openConnection() as HttpURLConnection).apply {
                    // 8 s connect and read timeouts bound how long the lookup can hang.
                    connectTimeout = 8000
                    readTimeout = 8000
                }
                try {
                    val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                    // ViaCEP answers an unknown CEP with an erro flag rather than an HTTP error,
                    // so it is turned into a failure here.
                    if (json.optBoolean("erro")) throw IllegalArgumentException("CEP não encontrado")
                    json
                } finally {
                    connection.disconnect()
                }
            }
            worker.shutdown()
            handler.post {
                // The result is applied only while the wizard is alive and still on the address
                // page. save() keeps what was typed during the lookup; show() then redraws the
                // inputs from values.
                if (!disposed && page == 2) result.onSuccess { json ->
                    save()
                    // Maps ViaCEP fields onto the form keys; blank answers leave existing values
                    // untouched.
                    listOf("street" to "logradouro", "district" to "bairro", "city" to "localidade", "uf" to "uf").forEach { (key, source) ->
                        json.optString(source).takeIf(String::isNotBlank)?.let { values[key] = json.optString(source) }
                    }
                    show()
                }.onFailure { showError("Não foi possível consultar. Preencha o endereço manualmente.") }
            }
        }
    }

    /**
     * Adds a labelled single-line input, prefilled from values and registered in fields under key
     * so save() and validate() can reach it.
     */
    private fun field(parent: LinearLayout, key: String, label: String, hint: String, type: Int = InputType.TYPE_CLASS_TEXT, secret: Boolean = false): EditText {
        parent.addView(text(label, 13f), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12); bottomMargin = dp(6) })
        val input = EditText(activity).apply {
            this.hint = hint; setText(values[key].orEmpty())
            // type is combined with the text class, but number and phone classes are set on their
            // own: OR-ing the text class (1) with the number class (2) would give 3, the phone
            // class.
            inputType = type or InputType.TYPE_CLASS_TEXT
            if (type == InputType.TYPE_CLASS_NUMBER) inputType = InputType.TYPE_CLASS_NUMBER
            if (type == InputType.TYPE_CLASS_PHONE) inputType = InputType.TYPE_CLASS_PHONE
            typeface = Typeface.create("sans-serif", Typeface.NORMAL); setTextColor(ink); setHintTextColor(muted)
            textSize = 14f; background = background(Color.parseColor("#F8FAF8")); setPadding(dp(12), dp(10), dp(12), dp(10))
            setSingleLine(); minHeight = dp(44)
            if (secret) transformationMethod = PasswordTransformationMethod.getInstance()
        }
        parent.addView(input, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        fields[key] = input
        return input
    }

    /**
     * Birth date input: values holds ISO, the field shows dd/MM/yyyy, and focus is disabled so a
     * date comes from the picker.
     */
    private fun dateField(parent: LinearLayout) {
        val input = field(parent, "birth_date", "Data de nascimento", "DD/MM/AAAA")
        input.setText(values["birth_date"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() }?.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")).orEmpty())
        input.isFocusable = false
        input.setOnClickListener {
            // The picker opens on the stored date, or on today minus 18 years when none parses.
            val date = values["birth_date"]?.let { value -> runCatching { LocalDate.parse(value) }.getOrNull() } ?: LocalDate.now().minusYears(18)
            // Future dates are blocked by setting maxDate to the current time.
            DatePickerDialog(activity, { _, year, month, day ->
                val selected = LocalDate.of(year, month + 1, day)
                values["birth_date"] = selected.toString()
                input.setText(selected.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")))
            }, date.year, date.monthValue - 1, date.dayOfMonth).apply { datePicker.maxDate = System.currentTimeMillis() }.show()
        }
    }

    /**
     * Choice button showing the stored value or a placeholder; picking an option stores it and
     * redraws. Optional selects prepend 'Não informar' at index 0, which stores an empty string.
     */
    private fun select(parent: LinearLayout, key: String, label: String, options: List<String>, optional: Boolean = false) {
        parent.addView(text(label, 13f), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12); bottomMargin = dp(6) })
        val current = values[key]?.takeIf(String::isNotBlank) ?: "Selecionar  ▾"
        parent.addView(action(current) {
            // Saves before the dialog because the choice triggers show(), which rebuilds the
            // inputs from values.
            save()
            val all = if (optional) listOf("Não informar") + options else options
            AlertDialog.Builder(activity).setTitle(label).setItems(all.toTypedArray()) { _, index ->
                values[key] = if (optional && index == 0) "" else all[index]
                show()
            }.show()
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Per-document picker button; its label shows whether key already has an attachment, and
     * request identifies the document in documentResult().
     */
    private fun document(parent: LinearLayout, key: String, title: String, description: String, request: Int) {
        parent.addView(text(title, 17f), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(20) })
        parent.addView(text(description, 13f, muted))
        parent.addView(action(if (key in attachments) "✓ Anexado · trocar arquivo" else "+ Selecionar arquivo") {
            activity.startActivityForResult(
                Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .apply { type = if (key == "selfie") "image/jpeg" else "*/*"; if (key != "selfie") putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/jpeg", "application/pdf")) },
                request
            )
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
    }

    /**
     * Turns a picker or camera result into a Base64 attachment. Unknown request codes, cancelled
     * results and a disposed flow are ignored. Reading runs on a worker thread; success saves,
     * stores the file and redraws, failure shows the exception message.
     */
    fun documentResult(request: Int, result: Int, data: Intent?) {
        // 201-203 come from the document picker, 204 from the camera capture.
        val key = mapOf(201 to "selfie", 202 to "cnh", 203 to "crlv", 204 to "selfie")[request] ?: return
        if (result != Activity.RESULT_OK || disposed) return
        // The camera writes to a fixed content URI, so request 204 needs no data; a picked
        // document with no URI is ignored.
        val uri = if (request == 204) Uri.parse("content://${activity.packageName}.capture/selfie.jpg") else data?.data ?: return
        val worker = Executors.newSingleThreadExecutor()
        worker.execute {
            val encoded = runCatching {
                if (request == 204) {
                    // The captured photo is read from selfie.jpg in the cache directory and
                    // deleted once re-encoded.
                    val captured = File(activity.cacheDir, "selfie.jpg")
                    // Downscaled by decodeSelfie() and re-encoded as JPEG quality 85 before the
                    // check against 2 × 1024 × 1024 = 2,097,152 bytes.
                    val bitmap = decodeSelfie(captured.path)
                    val output = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output)
                    bitmap.recycle()
                    captured.delete()
                    if (output.size() > 2 * 1024 * 1024) throw IllegalArgumentException("Foto maior que 2 MiB. Escolha JPG menor.")
                    Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
                } else {
                    activity.contentResolver.openInputStream(uri)?.use { stream ->
                        val output = ByteArrayOutputStream()
                        val buffer = ByteArray(8192)
                        while (true) {
                            val read = stream.read(buffer)
                            if (read < 0) break
                            // Checked before each write so reading stops as soon as the file would
                            // pass 2 MiB.
                            if (output.size() + read > 2 * 1024 * 1024) throw IllegalArgumentException("Use um arquivo de até 2 MiB.")
                            output.write(buffer, 0, read)
                        }
                        val bytes = output.toByteArray()
                        if (bytes.isEmpty()) throw IllegalArgumentException("O arquivo está vazio.")
                        // Type is judged by content, not by name: JPEG starts with bytes FF D8,
                        // PDF with the ASCII text %PDF-.
                        val jpeg = bytes.size > 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()
                        val pdf = String(bytes.take(5).toByteArray(), Charsets.US_ASCII) == "%PDF-"
                        // Selfie must be JPEG; other documents may be JPEG or PDF.
                        if (!jpeg && (key == "selfie" || !pdf)) throw IllegalArgumentException("Selecione JPG ou PDF. Para selfie, use JPG.")
                        Base64.encodeToString(bytes, Base64.NO_WRAP)
                    } ?: throw IllegalStateException("Não foi possível ler o arquivo.")
                }
            }
            worker.shutdown()
            handler.post {
                // Results arriving after dispose or after the activity is destroyed are dropped.
                if (disposed || activity.isDestroyed) return@post
                encoded.onSuccess { save(); attachments[key] = it; show() }
                    .onFailure { showError(it.message ?: "Não foi possível abrir o arquivo.") }
            }
        }
    }

    /**
     * Shows message in the current page's error label and scrolls it into view after layout; does
     * nothing before the first show() or after dispose.
     */
    fun showError(message: String) {
        if (disposed) return
        val field = error
        if (field != null) {
            field.text = message
            field.visibility = View.VISIBLE
            val scroll = body.parent as? ScrollView
            scroll?.post { error?.let { current -> current.requestRectangleOnScreen(Rect(0, 0, current.width, current.height)) } }
        }
    }

    /**
     * Checks the current page's values and returns the first problem message, or null when the
     * step may proceed. It also normalises some values in place: CPF to digits only, plate to
     * upper case without dashes or spaces.
     */
    private fun validate(): String? {
        // Same dd/MM/yyyy to ISO conversion as save(), for a date stored in display form.
        if (page == 0) values["birth_date"]?.takeIf { it.contains('/') }?.let {
            values["birth_date"] = runCatching { LocalDate.parse(it, DateTimeFormatter.ofPattern("dd/MM/yyyy")).toString() }.getOrDefault("")
        }
        // Required keys per page, indexed by page; pages 3, 5 and 6 rely on the checks further
        // down instead.
        val required = listOf(
            listOf("name", "phone", "birth_date", "document", "email"),
            listOf("vehicle", "model", "plate", "year"),
            listOf("cep", "street", "number", "district", "city", "uf"),
            emptyList(),
            listOf("password", "password_confirmation"),
            emptyList(),
            emptyList(),
        )[page]
        // The first blank required key gets focus, if its input is on this page.
        required.firstOrNull { values[it].isNullOrBlank() }?.let { key ->
            fields[key]?.requestFocus()
            return "Preencha os campos obrigatórios desta etapa."
        }
        if (page == 0) {
            val cpf = values["document"].orEmpty().filter { it in '0'..'9' }
            values["document"] = cpf
            if (!RegistrationValidation.validCpf(cpf)) return "Confira o CPF informado."
            if (!Patterns.EMAIL_ADDRESS.matcher(values["email"].orEmpty()).matches()) return "Confira seu e-mail."
            val phone = values["phone"].orEmpty().filter(Char::isDigit)
            // Only the digit count is checked: 10 or 11 digits pass.
            if (phone.length !in 10..11) return "Informe o celular com DDD."
        } else if (page == 1) {
            values["plate"] = values["plate"].orEmpty().uppercase(Locale.ROOT).replace("-", "").replace(" ", "")
            // Accepts both ABC1234 and ABC1D23: three letters, a digit, a letter or digit, then
            // two digits. Input abc-1d23 is stored as ABC1D23.
            if (Regex("[A-Z]{3}[0-9][A-Z0-9][0-9]{2}").matches(values["plate"].orEmpty()).not()) return "Confira a placa."
            val year = LocalDate.now().year
            // Year must lie between 1950 and next year; a missing or non-numeric year counts as 0
            // and fails.
            if ((values["year"]?.toIntOrNull() ?: 0) !in 1950..(year + 1)) return "Confira o ano do veículo."
        } else if (page == 2 && (values["cep"].orEmpty().filter(Char::isDigit).length != 8)) {
            return "O CEP deve ter 8 números."
        } else if (page == 4) {
            val password = values["password"].orEmpty()
            // At least 12 characters with at least one digit; the confirmation must match exactly.
            if (password.length < 12 || !password.any { it in '0'..'9' }) return "Use pelo menos 12 caracteres e um número."
            if (password != values["password_confirmation"]) return "As senhas não coincidem."
        }
        // Pix is all or nothing: a type with a blank key, or a key without a type, is rejected.
        if (page == 4 && values["pix_key"].isNullOrBlank() != values["pix_type"].isNullOrBlank()) return "Informe o tipo e a chave Pix, ou deixe ambos vazios."
        // Applies on both the terms and review steps, so the review cannot be submitted after the
        // box is cleared.
        if (page >= 5 && (!accepted || !privacy)) return "Leia e aceite os termos e confirme ciência do aviso de privacidade."
        // Attachment keys are limited to selfie, cnh and crlv, so a size of 3 means all three are
        // present.
        if (page == 3 && attachments.size != 3) return "Anexe sua selfie, a CNH e o documento do veículo."
        return null
    }

    companion object {
        /** Decodes the photo at path scaled down until both sides are at most 1600 px. */
        fun decodeSelfie(path: String): Bitmap {
            // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            var sample = 1
            // Sample doubles until both sides fit: 4000 × 3000 needs 4, giving 1000 × 750.
            while (bounds.outWidth / sample > 1600 || bounds.outHeight / sample > 1600) sample *= 2
            // An unreadable file decodes to null and fails with an exception instead of returning.
            return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: throw IllegalStateException("Foto inválida")
        }
    }
}
