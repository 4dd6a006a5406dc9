/*
 * Shows the user's books in a two-column grid and handles every way a book gets onto the device.
 * The role is read once in onCreate. Students see only books whose license is stored locally, plus
 * a QR path that activates and installs a new book. Staff see the whole catalog after a server
 * access check, whose last answer is cached in BookStore. Tapping a downloaded book opens the
 * player; tapping a missing one starts a student redownload or a teacher download, each with the
 * same progress dialog, and calls refresh on success. Network and catalog work runs in
 * lifecycleScope coroutines, and view updates stay on the main thread.
 */
package com.mivira.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mivira.app.adapters.BookGridAdapter
import com.mivira.app.books.BookInstaller
import com.mivira.app.books.BookStore
import com.mivira.app.books.BookUi
import com.mivira.app.utils.Immersive

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LibraryActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate and read by refresh, the click handlers and every install path, so none
     * of them may run before onCreate.
     */
    lateinit var store: BookStore
    private lateinit var adapter: BookGridAdapter
    /**
     * Fixed for the activity's lifetime; it picks the layout set up in onCreate and the branch
     * taken in refresh and onBookClick.
     */
    private var isTeacher = false
    /** restoreLicenses فقط یک‌بار اجرا شود. */
    private var restoreAttempted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        Immersive.apply(this)
        setContentView(R.layout.activity_library)
        store = BookStore(this)
        // Any exception while reading the role, including one from TokenManager, falls back to the
        // student view.
        isTeacher = try { TokenManager(this).getUserRole().isStaff() } catch (_: Exception) { false }
        findViewById<View>(R.id.btnLibBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvLibRole).text =
            if (isTeacher) "معلم" else "دانش‌آموز"

        val rv = findViewById<RecyclerView>(R.id.rvLibBooks)
        rv.layoutManager = GridLayoutManager(this, 2)
        // Starts empty and is filled by refresh through submit; short and long taps are routed to
        // onBookClick and onBookLongClick.
        adapter = BookGridAdapter(emptyList(), { onBookClick(it) }, { onBookLongClick(it) })
        rv.adapter = adapter

        // دکمهٔ «اضافه‌کردن کتاب با QR» فقط برای دانش‌آموز
        val btnScan = findViewById<View>(R.id.btnScanQr)
        if (isTeacher) {
            btnScan.visibility = View.GONE
            // عنوان: «همه کتاب‌ها» (بصری؛ دسترسی/قفل‌اش در refresh چک می‌شود)
            findViewById<TextView>(R.id.tvLibSection).text = "همه کتاب‌ها (دسترسی تدریس)"
        } else {
            btnScan.visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvLibSection).text = "کتاب‌های من"
            btnScan.setOnClickListener { askCameraAndScan() }
        }
        // On first launch refresh runs here and again from onResume, which follows onCreate.
        refresh()
    }

    /** ریفرش لیست هنگام بازگشت به صفحه. */
    override fun onResume() {
        super.onResume()
        // حالت چسبان را دوباره اعمال کن.
        Immersive.onResume(this)
        // refresh uses adapter, so it must not run before onCreate has assigned it.
        if (!::adapter.isInitialized) return
        refresh()
    }

    /** با تغییر فوکوس پنجره، حالت چسبان دوباره اعمال می‌شود. */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        Immersive.onFocusChanged(this, hasFocus)
    }

    /**
     * ریفرش لیست کتاب‌ها.
     *
     * دانش‌آموز: فقط کتاب‌هایی که مجوزشان روی همین دستگاه ذخیره شده.
     * معلم: کل کاتالوگ، به شرط دسترسی کتابخانهٔ معلم؛ وقتی مسدود است
     * لیست پنهان و صفحهٔ قفل نمایش داده می‌شود.
     */
    fun refresh() {
        if (!isTeacher) {
            // The student branch reads the catalog synchronously on the main thread. Every listed
            // book is marked owned because the filter already kept only owned ids. An empty result
            // shows tvLibEmpty.
            val books = store.loadCatalog()
                .filter { store.isOwned(it.id) }
                .map { BookUi(it, owned = true, downloaded = store.isDownloaded(it.id)) }
            adapter.submit(books)
            findViewById<View>(R.id.tvLibEmpty).visibility =
                if (books.isEmpty()) View.VISIBLE else View.GONE
            // بازیابی مجوز (شبکه) در پس‌زمینه، فقط یک‌بار.
            if (!restoreAttempted) {
                // The flag lives only in this instance, so a recreated activity tries again. A
                // refresh triggered by restoreLicenses itself finds the flag set and starts no
                // second attempt.
                restoreAttempted = true
                lifecycleScope.launch { restoreLicenses() }
            }
            return
        }
        // checkTeacherAccess و loadCatalog روی IO — adapter.submit روی Main.
        lifecycleScope.launch {
            // When the access check returns false, the list and the empty text are hidden and the
            // locked layout is shown; the adapter keeps whatever items it had.
            val ok = checkTeacherAccess()
            if (!ok) {
                findViewById<View>(R.id.rvLibBooks).visibility = View.GONE
                findViewById<View>(R.id.tvLibEmpty).visibility = View.GONE
                findViewById<TextView>(R.id.tvLibSection).text = "کتابخانه معلم"
                findViewById<View>(R.id.layoutLibLocked).visibility = View.VISIBLE
                return@launch
            }
            // Undoes an earlier locked state, since refresh can run again after the lock was
            // shown.
            findViewById<View>(R.id.layoutLibLocked).visibility = View.GONE
            findViewById<View>(R.id.rvLibBooks).visibility = View.VISIBLE
            val catalog = withContext(Dispatchers.IO) { store.loadCatalog() }
            // Every catalog entry counts as owned for staff; only the downloaded flag varies, and
            // isDownloaded is called here on the main thread.
            adapter.submit(catalog.map {
                BookUi(it, owned = true, downloaded = store.isDownloaded(it.id))
            })
        }
    }

    /**
     * دسترسی کتابخانهٔ معلم.
     *
     * - بدون توکن → آخرین پاسخ ذخیره‌شده (پیش‌فرض: قفل).
     * - پاسخ سرور → ذخیره و استفاده می‌شود؛ خطای شبکه/سرور پاسخ قبلی را
     *   دست‌نخورده می‌گذارد.
     */
    private suspend fun checkTeacherAccess(): Boolean = withContext(Dispatchers.IO) {
        // The fallback chain runs as follows. No token returns the cached verdict. A null reply or
        // network error also returns the cached verdict. A server answer is stored and then
        // returned. With nothing cached, the result is false, which means locked. For example, if
        // the server said true earlier and the device is now offline, this returns true.
        try {
            val token = TokenManager(this@LibraryActivity).getValidToken()
                ?: return@withContext (store.getTeacherLibVerdict() ?: false)
            // The inner catch turns a network failure into null, so it shares the
            // keep-previous-verdict path with a null reply.
            val remote = try { ApiClient.fetchTeacherLibraryAccess(token) } catch (_: Exception) { null }
            when (remote) {
                null -> store.getTeacherLibVerdict() ?: false
                else -> { store.setTeacherLibVerdict(remote); remote }
            }
        } catch (_: Exception) {
            // The outer catch covers failures from TokenManager or the store and again falls back
            // to the cached verdict, defaulting to false.
            store.getTeacherLibVerdict() ?: false
        }
    }

    /**
     * نگهِ طولانی روی کتاب دانلودشده → پیشنهاد حذف فایل‌های کتاب از گوشی.
     */
    private fun onBookLongClick(ui: BookUi) {
        // Only downloaded books that are not marked comingSoon can be deleted; a long press on
        // anything else does nothing.
        if (!ui.downloaded || ui.info.comingSoon) return
        // The Persian title is preferred and the other title is used when it is blank; the player
        // gets the same rule in onBookClick.
        val name = ui.info.titleFa.ifBlank { ui.info.title }
        AlertDialog.Builder(this)
            .setTitle("حذف کتاب")
            .setMessage("$name از گوشی پاک شود؟ (برای نصب مجدد باید دوباره دانلود کنید)")
            .setPositiveButton("حذف") { _, _ ->
                store.deleteBook(ui.info.id)
                Toast.makeText(this, "پاک شد", Toast.LENGTH_SHORT).show()
                // Redraws the list so the tile loses its downloaded state after the files are
                // removed.
                refresh()
            }
            .setNegativeButton("انصراف", null)
            .show()
    }

    private fun onBookClick(ui: BookUi) {
        // Unreleased books are stopped here, before any download or open attempt.
        if (ui.info.comingSoon) {
            Toast.makeText(this, "این کتاب به‌زودی اضافه می‌شود", Toast.LENGTH_SHORT).show(); return
        }
        // A listed book not on disk is fetched through the teacher endpoint for staff or through
        // the license redownload path for students.
        if (!ui.downloaded) {
            if (isTeacher) downloadTeacherBook(ui.info.id)
            else redownloadStudentBook(ui.info.id)
            return
        }
        val dir = store.bookDir(ui.info.id)
        // The player receives the book id, the display title and the absolute path of the
        // directory BookStore gives for that book.
        val i = Intent(this, BookPlayerActivity::class.java)
        i.putExtra("book_id", ui.info.id)
        i.putExtra("book_title", ui.info.titleFa.ifBlank { ui.info.title })
        i.putExtra("book_dir", dir.absolutePath)
        startActivity(i)
    }

    /**
     * بازیابی مجوز کتاب‌های دانش‌آموز از سرور برای همین دستگاه؛
     * در صورت تغییر، لیست ریفرش می‌شود.
     */
    private suspend fun restoreLicenses() {
        // همه‌چیز روی IO (loadCatalog + شبکه).
        withContext(Dispatchers.IO) {
            // Every exit leaves local licenses untouched except a call to store.restoreLicenses;
            // any exception is swallowed.
            try {
                val token = TokenManager(this@LibraryActivity).getValidToken()
                    ?: return@withContext
                val fromServer = try {
                    ApiClient.fetchMyBooks(token, store.deviceId())
                } catch (_: Exception) { null }
                // An empty list from the server is handled like no answer, so it never clears
                // local licenses.
                if (fromServer == null) return@withContext // آفلاین/خطای سرور؛
                                                       // مجوزهای محلی دست‌نخورده.
                if (fromServer.isEmpty()) return@withContext
                // refresh روی Main انجام شود.
                if (store.restoreLicenses(fromServer, store.loadCatalog())) {
                    // store.restoreLicenses reports whether anything changed, and the list is
                    // redrawn only then. The switch to Main is needed because refresh touches
                    // views.
                    withContext(Dispatchers.Main) { refresh() }
                }
            } catch (_: Exception) { /* بی‌صدا؛ مجوزهای محلی دست‌نخورده */ }
        }
    }

    /**
     * دانلود مجدد کتابی که مجوز دارد ولی روی گوشی نصب نیست؛ از مسیر
     * redownloadBook سرور + installFromActivation.
     */
    private fun redownloadStudentBook(bookId: String) {
        // Uses the same dialog layout as the other two install paths; texts are reset and the bar
        // stays indeterminate until the first progress callback.
        val dv = layoutInflater.inflate(R.layout.dialog_book_download, null)
        val tvTitle = dv.findViewById<TextView>(R.id.tvDownloadBookTitle)
        val tvStage = dv.findViewById<TextView>(R.id.tvDownloadStage)
        val tvPercent = dv.findViewById<TextView>(R.id.tvDownloadPercent)
        val tvBytes = dv.findViewById<TextView>(R.id.tvDownloadBytes)
        val bar = dv.findViewById<ProgressBar>(R.id.pbDownloadProgress)
        val btnCancel = dv.findViewById<View>(R.id.btnDownloadCancel)
        tvTitle.text = "دانلود مجدد کتاب"
        tvStage.text = "دریافت لینک..."
        tvPercent.text = ""; tvBytes.text = ""
        bar.isIndeterminate = true
        // The dialog cannot be closed by back or an outside tap, so mid-install the only way out
        // is the cancel button wired at the end, which also cancels the job.
        val dialog = AlertDialog.Builder(this)
            .setView(dv).setCancelable(false).create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()

        val job = lifecycleScope.launch {
            try {
                val token = TokenManager(this@LibraryActivity).getValidToken()
                // A missing or blank token ends the flow before any network call.
                if (token.isNullOrBlank()) {
                    try { dialog.dismiss() } catch (_: Exception) {}
                    Toast.makeText(this@LibraryActivity,
                        "نشست منقضی شده", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                // Any failure from redownloadBook becomes null. It is handled together with a
                // blank download URL as having no license for this device.
                val act = withContext(Dispatchers.IO) {
                    try { ApiClient.redownloadBook(token, bookId, store.deviceId()) }
                    catch (_: Exception) { null }
                }
                if (act == null || act.downloadUrl.isBlank()) {
                    try { dialog.dismiss() } catch (_: Exception) {}
                    Toast.makeText(this@LibraryActivity,
                        "لایسنسی برای این گوشی نیست. با QR فعال کنید.",
                        Toast.LENGTH_LONG).show()
                    return@launch
                }
                tvTitle.text = act.title.ifBlank { bookId }
                val installer = BookInstaller(this@LibraryActivity)
                val devId = store.deviceId()
                // The callback gets a stage name and byte counts. Its view updates are posted with
                // runOnUiThread, so they run on the main thread whichever thread reports.
                val installResult = installer.installFromActivation(
                    act, devId
                ) { stage, loaded, total ->
                    runOnUiThread {
                        when (stage) {
                            "download" -> {
                                tvStage.text = "در حال دانلود..."
                                // A total of 0 or less means the size is unknown: the bar stays
                                // indeterminate and only the loaded megabytes are shown.
                                val determinate = total > 0L
                                bar.isIndeterminate = !determinate
                                if (determinate) {
                                    // Multiplying before dividing keeps the Long math exact, and
                                    // coerceIn clamps the result when loaded exceeds total. For
                                    // example, 5242880 of 20971520 bytes gives 25.
                                    val pct = (loaded * 100 / total).toInt()
                                        .coerceIn(0, 100)
                                    bar.max = 100; bar.progress = pct
                                    tvPercent.text = "$pct%"
                                    // Byte counts are divided by 1048576 for the MB figures, so
                                    // the same example reads "5.0 MB / 20.0 MB".
                                    tvBytes.text =
                                        "${"%.1f".format(loaded / 1048576.0)} MB / " +
                                            "${"%.1f".format(total / 1048576.0)} MB"
                                } else {
                                    tvPercent.text = ""
                                    tvBytes.text = "${"%.1f".format(loaded.toDouble() / 1048576)} MB"
                                }
                            }
                            "verify" -> {
                                tvStage.text = "بررسی سلامت فایل..."
                                tvBytes.text = ""; tvPercent.text = ""
                                bar.isIndeterminate = true
                            }
                            else -> {
                                // Any stage name other than download or verify is shown as the
                                // extract-and-install step.
                                tvStage.text = "در حال استخراج و نصب..."
                                tvBytes.text = ""; tvPercent.text = ""
                                bar.isIndeterminate = true
                            }
                        }
                    }
                }
                // The dialog closes before either outcome is shown.
                try { dialog.dismiss() } catch (_: Exception) {}

                when (installResult) {
                    is BookInstaller.InstallResult.Ok -> {
                        Toast.makeText(this@LibraryActivity,
                            "کتاب نصب شد", Toast.LENGTH_SHORT).show()
                        // Redraws the list so the new book appears as downloaded.
                        refresh()
                    }
                    is BookInstaller.InstallResult.Fail -> {
                        AlertDialog.Builder(this@LibraryActivity)
                            .setTitle("خطا در نصب فایل")
                            .setMessage(BookInstaller.failMessage(
                                installResult.reason, installResult.detail))
                            .setPositiveButton("متوجه شدم", null)
                            .show()
                    }
                }
            } catch (e: CancellationException) {
                // Rethrowing keeps a cancelled job, whether from the cancel button or from
                // lifecycleScope ending, from being reported as an error toast.
                throw e
            } catch (e: Exception) {
                // Any other exception closes the dialog and shows its message in a toast.
                try { dialog.dismiss() } catch (_: Exception) {}
                Toast.makeText(this@LibraryActivity,
                    "خطا: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
        // This button is the only close path for the non-cancelable dialog; it both dismisses it
        // and stops the coroutine.
        btnCancel.setOnClickListener { dialog.dismiss(); job.cancel() }
    }

    private fun askCameraAndScan() {
        // Devices without any camera never get the permission prompt.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            Toast.makeText(this, "این گوشی دوربین ندارد", Toast.LENGTH_SHORT).show(); return
        }
        // If the permission is already granted, the scanner opens directly; otherwise the answer
        // arrives in cameraPermLauncher.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) openScanner()
        else cameraPermLauncher.launch(Manifest.permission.CAMERA)
    }

    /**
     * Registered as a property initializer, so it exists before the activity is started, as
     * registerForActivityResult requires.
     */
    private val cameraPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) openScanner()
        else Toast.makeText(this, "برای اسکن QR دسترسی دوربین لازم است",
            Toast.LENGTH_LONG).show()
    }

    /** دریافت نتیجهٔ اسکنر QR (qr_token) و تأیید قبل از فعال‌سازی. */
    private val scanLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        if (res.resultCode == Activity.RESULT_OK) {
            // Cancelled scans and results without a non-blank qr_token are ignored silently.
            val token = res.data?.getStringExtra("qr_token")
            if (!token.isNullOrBlank()) confirmActivate(token)
        }
    }

    /**
     * The scanner's answer comes back through scanLauncher, which passes the token to
     * confirmActivate.
     */
    private fun openScanner() = scanLauncher.launch(
        Intent(this, QrScanActivity::class.java)
    )

    /**
     * پنجرهٔ تأیید قبل از فعال‌سازی؛ کتاب روی همین گوشی فعال می‌شود.
     */
    private fun confirmActivate(qrToken: String) {
        // Declining drops the token and changes nothing.
        AlertDialog.Builder(this)
            .setTitle("فعال‌سازی کتاب")
            .setMessage("این کتاب روی همین گوشی فعال می‌شود و با اکانت جابه‌جا نمی‌شود. ادامه می‌دهید؟")
            .setPositiveButton("فعال‌سازی") { _, _ -> activateAndInstall(qrToken) }
            .setNegativeButton("انصراف", null)
            .show()
    }

    /**
     * Flow نصب:
     * activate → download → verify → install.
     */
    private fun activateAndInstall(qrToken: String) {
        val dv = layoutInflater.inflate(R.layout.dialog_book_download, null)
        val tvTitle = dv.findViewById<TextView>(R.id.tvDownloadBookTitle)
        val tvStage = dv.findViewById<TextView>(R.id.tvDownloadStage)
        val tvPercent = dv.findViewById<TextView>(R.id.tvDownloadPercent)
        val tvBytes = dv.findViewById<TextView>(R.id.tvDownloadBytes)
        val bar = dv.findViewById<ProgressBar>(R.id.pbDownloadProgress)
        val btnCancel = dv.findViewById<View>(R.id.btnDownloadCancel)

        tvTitle.text = "فعال‌سازی و دانلود"
        tvStage.text = "در حال ارتباط با سرور..."
        tvPercent.text = ""; tvBytes.text = ""
        bar.isIndeterminate = true

        val dialog = AlertDialog.Builder(this)
            .setView(dv)
            .setCancelable(false)
            .create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()

        // Activation, download, verification and install all happen inside
        // BookInstaller.activateAndInstall, which reports the outcome as Ok, Fail or
        // SessionExpired instead of throwing here.
        val job = lifecycleScope.launch {
            val installer = BookInstaller(this@LibraryActivity)
            val result = installer.activateAndInstall(qrToken) { stage, loaded, total ->
                runOnUiThread {
                    // Stage names other than download, verify and install are shown as license
                    // activation.
                    when (stage) {
                        "download" -> {
                            tvStage.text = "در حال دانلود فایل‌های کتاب..."
                            // Uses the same percent rule as the other paths. An unknown total
                            // gives an empty percentage and "?" for the size, for example 3145728
                            // loaded bytes reads "3.0 MB / ? MB".
                            val pct = if (total > 0) (loaded * 100 / total).toInt().coerceIn(0, 100) else 0
                            bar.isIndeterminate = total <= 0
                            if (total > 0) { bar.max = 100; bar.progress = pct }
                            tvPercent.text = if (total > 0) "$pct%" else ""
                            tvBytes.text = "${"%.1f".format(loaded / 1048576.0)} MB / " +
                                    (if (total > 0) "%.1f".format(total / 1048576.0) else "?") + " MB"
                        }
                        "verify" -> { tvStage.text = "بررسی سلامت و اصالت فایل..."; bar.isIndeterminate = true; tvPercent.text = ""; tvBytes.text = "" }
                        "install" -> { tvStage.text = "در حال نصب و استخراج..."; bar.isIndeterminate = true; tvPercent.text = ""; tvBytes.text = "" }
                        else -> { tvStage.text = "در حال فعال‌سازی لایسنس..."; bar.isIndeterminate = true; tvPercent.text = ""; tvBytes.text = "" }
                    }
                }
            }
            // The dialog closes before any outcome is shown.
            try { dialog.dismiss() } catch (_: Exception) {}
            when (result) {
                is BookInstaller.Result.Ok -> {
                    Toast.makeText(this@LibraryActivity,
                        "کتاب با موفقیت نصب شد", Toast.LENGTH_SHORT).show()
                    refresh()
                }
                is BookInstaller.Result.Fail -> {
                    AlertDialog.Builder(this@LibraryActivity)
                        .setTitle("خطا در نصب کتاب")
                        .setMessage(result.message)
                        .setPositiveButton("متوجه شدم", null)
                        .show()
                }
                is BookInstaller.Result.SessionExpired -> {
                    // An expired session only shows a toast; the list is not refreshed.
                    Toast.makeText(this@LibraryActivity,
                        "نشست منقضی شده، لطفاً دوباره وارد شوید", Toast.LENGTH_LONG).show()
                }
            }
        }
        btnCancel.setOnClickListener { dialog.dismiss(); job.cancel() }
    }

    private fun downloadTeacherBook(bookId: String) {
        // نمایش دیالوگ نوار پیشرفت دانلود / استخراج / لایسنس
        val dv = layoutInflater.inflate(R.layout.dialog_book_download, null)
        val tvTitle = dv.findViewById<TextView>(R.id.tvDownloadBookTitle)
        val tvStage = dv.findViewById<TextView>(R.id.tvDownloadStage)
        val tvPercent = dv.findViewById<TextView>(R.id.tvDownloadPercent)
        val tvBytes = dv.findViewById<TextView>(R.id.tvDownloadBytes)
        val bar = dv.findViewById<ProgressBar>(R.id.pbDownloadProgress)
        val btnCancel = dv.findViewById<View>(R.id.btnDownloadCancel)

        // The title starts as the raw book id and is replaced by the server title once the
        // activation arrives.
        tvTitle.text = "دانلود $bookId"
        tvStage.text = "دریافت مجوز و لینک دانلود..."
        tvPercent.text = ""
        tvBytes.text = ""
        bar.isIndeterminate = true

        val dialog = AlertDialog.Builder(this)
            .setView(dv)
            .setCancelable(false)
            .create()
        dialog.window?.setBackgroundDrawableResource(
            android.R.color.transparent
        )
        dialog.show()

        val job = lifecycleScope.launch {
            try {
                val token = TokenManager(this@LibraryActivity).getValidToken()
                if (token.isNullOrBlank()) {
                    try { dialog.dismiss() } catch (_: Exception) {}
                    Toast.makeText(this@LibraryActivity,
                        "نشست منقضی شده، مجدداً وارد شوید",
                        Toast.LENGTH_SHORT).show()
                    return@launch
                }
                // درخواست مجوز و لینک از سرور
                tvStage.text = "در حال بررسی مجوز در سرور..."
                // requestTeacherBookDetailed runs on IO. An Error result is shown with the server
                // code and message; anything else continues as a success.
                val result = withContext(Dispatchers.IO) {
                    ApiClient.requestTeacherBookDetailed(token, bookId)
                }
                if (result is ApiClient.TeacherBookResult.Error) {
                    try { dialog.dismiss() } catch (_: Exception) {}
                    AlertDialog.Builder(this@LibraryActivity)
                        .setTitle("عدم امکان دانلود")
                        .setMessage("پاسخ سرور (${result.code}):\n${result.message}")
                        .setPositiveButton("متوجه شدم", null)
                        .show()
                    return@launch
                }
                // Any result that is not Error is cast to Success to get the activation handed to
                // the installer.
                val act = (result as ApiClient.TeacherBookResult.Success).activation
                tvTitle.text = act.title.ifBlank { bookId }

                tvStage.text = "در حال اتصال به سرور دانلود..."
                val installer = BookInstaller(this@LibraryActivity)
                // The device id from BookStore goes to the installer with the activation, the same
                // way as in the student redownload path.
                val deviceId = store.deviceId()
                val installResult = installer.installFromActivation(
                    act, deviceId
                ) { stage, loaded, total ->
                    runOnUiThread {
                        when (stage) {
                            "download" -> {
                                tvStage.text = "در حال دانلود..."
                                val determinate = total > 0L
                                bar.isIndeterminate = !determinate
                                if (determinate) {
                                    val pct = (loaded * 100 / total).toInt()
                                        .coerceIn(0, 100)
                                    bar.max = 100; bar.progress = pct
                                    tvPercent.text = "$pct%"
                                    tvBytes.text =
                                        "${"%.1f".format(loaded / 1048576.0)} MB / " +
                                            "${"%.1f".format(total / 1048576.0)} MB"
                                } else {
                                    tvPercent.text = ""
                                    tvBytes.text = "${"%.1f".format(loaded.toDouble() / 1048576)} MB"
                                }
                            }
                            "verify" -> {
                                tvStage.text = "بررسی سلامت و هش فایل..."
                                tvBytes.text = ""
                                tvPercent.text = ""
                                bar.isIndeterminate = true
                            }
                            else -> {
                                tvStage.text = "در حال استخراج و نصب کتاب..."
                                tvBytes.text = ""
                                tvPercent.text = ""
                                bar.isIndeterminate = true
                            }
                        }
                    }
                }
                // The dialog closes before the install outcome is shown.
                try { dialog.dismiss() } catch (_: Exception) {}

                when (installResult) {
                    is BookInstaller.InstallResult.Ok -> {
                        Toast.makeText(this@LibraryActivity,
                            "کتاب با موفقیت نصب شد", Toast.LENGTH_SHORT).show()
                        // Redraws the list so the teacher's book appears as downloaded.
                        refresh()
                    }
                    is BookInstaller.InstallResult.Fail -> {
                        AlertDialog.Builder(this@LibraryActivity)
                            .setTitle("خطا در نصب فایل")
                            .setMessage(BookInstaller.failMessage(
                                installResult.reason, installResult.detail))
                            .setPositiveButton("متوجه شدم", null)
                            .show()
                    }
                }
            } catch (e: CancellationException) {
                // The cancellation is rethrown so a cancelled download ends quietly rather than as
                // an error toast.
                throw e
            } catch (e: Exception) {
                try { dialog.dismiss() } catch (_: Exception) {}
                Toast.makeText(this@LibraryActivity,
                    "خطا: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
        // Cancel dismisses the non-cancelable dialog and stops the download coroutine.
        btnCancel.setOnClickListener { dialog.dismiss(); job.cancel() }
    }
}
