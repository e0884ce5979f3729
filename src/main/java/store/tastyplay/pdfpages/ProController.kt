/*
 * Runs the PRO purchase screen for the activity. show() builds a dialog of texts, checkboxes and
 * buttons. Each payment, code, backup or restore action goes through work(), which runs one job at
 * a time on a single background thread and posts the returned message back on the UI thread. While
 * the dialog is open, notify() writes into its status line; otherwise messages appear as toasts.
 * The two document launchers are registered during construction, so the controller has to be
 * created before the activity reaches the started state.
 */
package store.tastyplay.pdfpages

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

internal class ProController(private val activity: ComponentActivity) :
    DefaultLifecycleObserver {
    private val purchase = ProPurchase(activity)
    /**
     * A single worker thread runs jobs in order, and with busy at most one job is in flight.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * work() claims this flag when it accepts a job, and only the UI-thread completion clears it.
     * A request made in between is refused with a notice instead of being queued.
     */
    private val busy = AtomicBoolean(false)
    /**
     * Points at the state line of the open dialog, or is null when no dialog is showing, which
     * sends notify() to its toast branch.
     */
    private var status: TextView? = null
    /**
     * Set just before the payment page is opened and consumed by onResume, so the payment check
     * runs once per trip to checkout.
     */
    private var returnedFromCheckout = false

    /**
     * The user picks a JSON file to create, then the worker writes purchase.backup() into it. A
     * null uri means the picker was cancelled, and nothing happens.
     */
    private val save = activity.registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        uri ?: return@registerForActivityResult
        work("Сохраняем копию покупки…") {
            val bytes = purchase.backup()
            // A null stream is turned into an exception, which work() reports as the outcome
            // message.
            activity.contentResolver.openOutputStream(uri, "w")
                ?.use { it.write(bytes) }
                ?: error("Не удалось открыть файл")
            "Копия покупки сохранена. Храните её в личной папке."
        }
    }

    /**
     * Reads the chosen file fully into memory on the worker, then hands the bytes to
     * purchase.restore.
     */
    private val restore = activity.registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        uri ?: return@registerForActivityResult
        work("Восстанавливаем покупку…") {
            val bytes = activity.contentResolver.openInputStream(uri)
                ?.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(4096)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // The limit is checked before each write, so the buffer never exceeds 64
                        // KiB. For example, with 63,000 bytes held and a 4,096-byte read, 67,096
                        // is more than 65,536, so the read is rejected even if the file ends
                        // there.
                        if (output.size() + read > 64 * 1024)
                            throw IllegalArgumentException("Копия покупки слишком большая")
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }
                ?: error("Не удалось открыть копию")
            // If restore throws, work() shows the exception's message instead of the success text.
            purchase.restore(bytes)
            "Покупка восстановлена. PRO открыт."
        }
    }

    init {
        // Registering here delivers onResume and onDestroy without the activity forwarding them.
        activity.lifecycle.addObserver(this)
    }

    override fun onResume(owner: LifecycleOwner) {
        // This runs on every resume but only checks payment after the checkout trip. The flag is
        // cleared first so a later resume does not repeat the check.
        if (returnedFromCheckout) {
            returnedFromCheckout = false
            refresh()
        }
    }

    /**
     * Drops the view reference, interrupts any running job and stops further lifecycle callbacks.
     * A message posted afterwards reaches notify with a null status and is shown only if the
     * activity is not finishing.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        status = null
        executor.shutdownNow()
        activity.lifecycle.removeObserver(this)
        ProUi.release(activity)
    }

    /**
     * Runs block on the worker and shows the string it returns. If block throws, the exception's
     * message is shown instead, or OPERATION_FAILED when the exception has none. compareAndSet
     * checks and claims busy in one step, so two quick taps cannot both start jobs.
     */
    private fun work(label: String, block: () -> String) {
        if (!busy.compareAndSet(false, true)) {
            notify("Дождитесь завершения текущего запроса")
            return
        }
        notify(label)
        executor.execute {
            val message =
                runCatching(block).getOrElse { it.message ?: OPERATION_FAILED }
            activity.runOnUiThread {
                // busy is released on the UI thread just before the outcome is shown, so a new job
                // can start only after the previous job has finished.
                busy.set(false)
                // Incremented after every job, whether it succeeded or failed.
                ProUi.revision++
                notify(message)
            }
        }
    }

    private fun notify(message: String) {
        // If the dialog is closed, this does nothing, and the toast below is used instead.
        status?.text = message
        if (status == null && !activity.isFinishing)
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Asks purchase to recheck payment. Both the check button and onResume after checkout call
     * this.
     */
    private fun refresh() = work("Проверяем оплату у Lava…") {
        purchase.refresh()
        "Оплата подтверждена. PRO открыт. Сохраните копию покупки."
    }

    /**
     * Appends path to the fixed base address and opens it in a browser. If no app handles the
     * intent, notify reports the failure.
     */
    private fun web(path: String) {
        try {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://vendor.example/apps-pay" + path),
                ),
            )
        } catch (_: Exception) {
            notify("Не удалось открыть браузер")
        }
    }

    fun show() {
        // If purchase is not ready, only an informational dialog is shown and none of the purchase
        // controls are built.
        if (!purchase.ready) {
            AlertDialog.Builder(activity)
                .setTitle("PRO")
                .setMessage(
                    "Покупка PRO пока не запущена. Объединение, " +
                        "разделение PDF, выбор и поворот страниц работают бесплатно.",
                )
                .setPositiveButton("Закрыть", null)
                .show()
            return
        }
        // Converts 16 dp to pixels: at density 2.75 this gives 44 px.
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        // Local helpers add views to content in call order. text() returns its view so the state
        // line can be kept in status.
        fun text(value: String) = TextView(activity).apply {
            text = value
            textSize = 15f
            setPadding(0, 8, 0, 8)
        }.also { content.addView(it) }
        fun button(label: String, action: () -> Unit) = content.addView(
            Button(activity).apply {
                text = label
                setOnClickListener { action() }
            },
        )
        text(
            "Пароль на открытие создаваемого PDF и нумерация страниц, " +
                "в том числе в PDF-частях ZIP. Объединение, разделение, " +
                "поворот и выбор страниц бесплатны. PDF и пароли остаются на телефоне.",
        )
        text(
            "299 ₽ один раз, без подписки. До трёх установок. Покупка " +
                "подтверждается через интернет; после подтверждения PRO " +
                "работает до 30 дней офлайн. Данные проектов остаются на устройстве.",
        )
        val email = EditText(activity).apply {
            hint = "Ваша почта для покупки"
            inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            isSingleLine = true
        }
        content.addView(email)
        text(
            "Для заказа продавцу и Lava передаются почта, выбранное приложение и сумма. " +
                "ID установки и ключ покупки обрабатывает сервер продавца. PDF, " +
                "пароли документов, имена файлов и содержимое страниц не отправляются.",
        )
        button("Условия покупки") {
            // The package name is percent-encoded as a query value.
            web("/terms?app=" + Uri.encode("store.tastyplay.pdfpages"))
        }
        button("Политика конфиденциальности") { web("/privacy") }
        val terms = CheckBox(activity).apply {
            text = "Ознакомился(ась) с условиями покупки и ценой"
        }
        content.addView(terms)
        button("Согласие на обработку данных покупки") { web("/consent") }
        val consent = CheckBox(activity).apply {
            text =
                "Согласен(на) на обработку и передачу данных для оплаты и доступа " +
                "согласно отдельному согласию"
        }
        content.addView(consent)
        // Chooses the state line: an active purchase first, then a stored order waiting to be
        // checked, otherwise the free-use note.
        val state = if (purchase.active()) "PRO открыт"
        else if (purchase.hasOrder()) "Есть сохранённый заказ. Если оплатили, " +
            "проверьте его; повторная оплата не нужна."
        else "До оплаты можно работать с основными функциями приложения."
        // From here until the dialog is dismissed, notify() writes into this line instead of
        // showing a toast.
        status = text(state)
        button("Проверить оплату") { refresh() }
        button("Сохранить копию покупки") {
            // A backup is offered only while the purchase is active.
            if (purchase.active())
                save.launch("store.tastyplay.pdfpages.purchase.json")
            else
                notify("Сначала подтвердите покупку")
        }
        button("Восстановить покупку из файла") {
            // Several MIME types, including any type, are accepted, so a copy whose type was lost
            // can still be picked.
            restore.launch(
                arrayOf("application/json", "application/octet-stream", "*/*"),
            )
        }
        button("Код доступа") {
            val codeField = EditText(activity).apply {
                hint = "Код от поддержки"
                isSingleLine = true
            }
            AlertDialog.Builder(activity)
                .setTitle("Код доступа")
                .setMessage(
                    "Введите код, предоставленный поддержкой. Если уже оплатили, " +
                        "используйте проверку оплаты или копию покупки.",
                )
                .setView(codeField)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Открыть") { _, _ ->
                    val code = codeField.text.toString().trim()
                    // The code is trimmed and passed to claimCode as it is; no emptiness check is
                    // made here.
                    work("Подтверждаем код…") {
                        purchase.claimCode(code)
                        "Доступ открыт. Срок и условия зависят от выданного кода."
                    }
                }
                .show()
        }
        button("Написать в поддержку") {
            // If no mail app can take the intent, the support address is shown through notify
            // instead.
            runCatching {
                activity.startActivity(
                    Intent(
                        Intent.ACTION_SENDTO,
                        Uri.parse("mailto:support@vendor.example"),
                    ).putExtra(
                        Intent.EXTRA_SUBJECT,
                        "PDF по страницам PRO",
                    ),
                )
            }.onFailure { notify("Поддержка: support@vendor.example") }
        }

        // The positive button gets a null listener here and its real listener in onShow. This way
        // a click that fails the checkbox checks leaves the dialog open.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("PDF по страницам PRO")
            .setView(ScrollView(activity).apply { addView(content) })
            .setNegativeButton("Закрыть", null)
            .setPositiveButton("Оплатить 299 ₽", null)
            .create()
        // Clearing status on dismiss sends messages from jobs still running to toasts.
        dialog.setOnDismissListener { status = null }
        dialog.setOnShowListener {
            // Payment stays disabled while PRO is already active.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled =
                purchase.ready && !purchase.active()
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (!terms.isChecked) {
                    notify(
                        "Перед оплатой прочитайте условия покупки и подтвердите их",
                    )
                    return@setOnClickListener
                }
                if (!consent.isChecked) {
                    notify(
                        "Прочитайте отдельное согласие на обработку данных " +
                            "покупки и подтвердите его",
                    )
                    return@setOnClickListener
                }
                work("Готовим страницу оплаты…") {
                    // start receives the trimmed email and both checkbox states, and its result is
                    // parsed as the payment page address.
                    val checkout = purchase.start(
                        email.text.toString().trim(),
                        terms.isChecked,
                        consent.isChecked,
                    )
                    // The browser is launched on the UI thread. The flag is set before the launch
                    // so that returning triggers refresh(), and it is reset if the launch throws.
                    activity.runOnUiThread {
                        try {
                            returnedFromCheckout = true
                            activity.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(checkout)),
                            )
                        } catch (_: Exception) {
                            returnedFromCheckout = false
                            notify("Откройте оплату ещё раз через кнопку покупки")
                        }
                    }
                    "Страница Lava открыта. После оплаты вернитесь в приложение " +
                        "и нажмите «Проверить оплату»."
                }
            }
            Unit
        }
        dialog.show()
    }

    private companion object {
        /**
         * Message shown when a failed job's exception carries no message.
         */
        const val OPERATION_FAILED =
            "Операция не завершена. Напишите в поддержку."
    }
}
