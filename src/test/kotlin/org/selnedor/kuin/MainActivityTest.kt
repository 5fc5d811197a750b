package org.selnedor.kuin

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.JsResult
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.ServerSocket

/** The jobs of ../shared/jobs.md, through MainActivity as Android (here Robolectric) starts it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * Holds the listener last opened by printerAt, so closePrinter can release port 9100 before
     * the next test binds it again.
     */
    private var printer: ServerSocket? = null

    @After
    fun closePrinter() {
        // Null when the test opened no listener, so tests that print nothing are unaffected.
        printer?.close()
    }

    private fun start(exempt: Boolean = true): MainActivity {
        // The exemption is set before the activity is built because the battery prompt is decided
        // during setup(), which runs create, start and resume.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, exempt)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Fetches the object registered under "VictusNative", so tests call the same methods the
     * page's script would; the cast fails if that name holds another type.
     */
    private fun bridge(activity: MainActivity) =
        shadowOf(activity.myWebView).getJavascriptInterface("VictusNative") as MainActivity.WebAppInterface

    /**
     * Only the URL and the main-frame flag matter to the client under test; the other getters
     * return fixed values.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A DNS lookup failure, used for both the subresource case and the main-page case.
     */
    private val hostLookupFailed = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    /**
     * Drains every task queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun click(dialog: AlertDialog, which: Int) {
        // The which argument is an AlertDialog.BUTTON_* constant; idling afterwards lets the
        // button's listener finish its effects.
        dialog.getButton(which).performClick()
        idle()
    }

    /** Opens the settings with a tap on the top bar: the dialog and its fields, in station order. */
    private fun openPrinterSettings(activity: MainActivity): Pair<AlertDialog, List<EditText>> {
        activity.findViewById<View>(R.id.topBar).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Expects a ScrollView wrapping a LinearLayout; non-EditText children are filtered out, so
        // indexes 0..3 address the station fields. The tests show index 0 is cocina, 1 is barra
        // and 3 is caja.
        val fields = (shadowOf(dialog).view as ScrollView).getChildAt(0) as LinearLayout
        return dialog to (0 until fields.childCount).map { fields.getChildAt(it) }.filterIsInstance<EditText>()
    }

    /**
     * Same file name and mode as the activity's store, so values written here appear in the
     * dialog, and values it saves are read back here.
     */
    private fun prefs() = app.getSharedPreferences("PrintersConfig", Context.MODE_PRIVATE)

    /** Runs the main thread until the latest toast, posted by the printing thread, starts with [text]. */
    private fun waitForToast(text: String) {
        // Caps the wait at 10 seconds; each 20 ms pass drains the looper so a toast posted from
        // the printing thread gets shown.
        val end = System.currentTimeMillis() + 10_000
        while (ShadowToast.getTextOfLatestToast()?.startsWith(text) != true && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
        // Compares only the first text.length characters, so an error toast followed by an
        // exception message still matches its fixed prefix.
        assertEquals(text, ShadowToast.getTextOfLatestToast()?.take(text.length))
    }

    @Test
    fun startSetsUpScreenWebViewBridgeMulticastAndLoginPage() {
        val activity = start()
        val web = activity.myWebView
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertEquals(WebSettings.LOAD_NO_CACHE, web.settings.cacheMode)
        assertTrue(shadowOf(web).getJavascriptInterface("VictusNative") is MainActivity.WebAppInterface)
        // Start must leave exactly one lock active on the WifiManager.
        assertEquals(1, shadowOf(app.getSystemService(WifiManager::class.java)).activeLockCount)
        assertEquals("https://pos.restaurante.example/login", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun batteryPromptOpensSettingsOnlyWhenNotExempt() {
        val activity = start(exempt = false)
        // The positive button of the battery prompt must launch the battery-optimization settings
        // screen.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // Clears the remembered dialog, so the null check below reflects only the exempt start.
        ShadowAlertDialog.reset()
        start(exempt = true)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun linkRulesKeepOwnHostInsideBlockOthersAndOpenWhatsAppOutside() {
        val activity = start()
        val web = activity.myWebView
        val client = shadowOf(web).webViewClient
        // Host matching ignores case and accepts the bare domain as well as its subdomain; false
        // means the WebView loads the page itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://restaurante.example/caja")))
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://POS.Restaurante.example/mesas")))
        // A host that merely ends with the same letters, without a dot boundary, is blocked, as is
        // a data: URL.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://otherrestaurante.example/")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("data:text/html,hola")))

        assertTrue(client.shouldOverrideUrlLoading(web, request("https://wa.me/34600000000")))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://wa.me/34600000000", opened.dataString)

        // Makes startActivity fail when no app resolves the intent, so the whatsapp: scheme
        // reaches the not-installed toast.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, request("whatsapp://send?text=hola")))
        assertEquals("WhatsApp no instalado", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun failedMainPageShowsBundledOfflinePageButFailedImageDoesNot() {
        val activity = start()
        val web = activity.myWebView
        val client = shadowOf(web).webViewClient
        // A failed subresource (mainFrame = false) leaves the login page loaded; only a main-frame
        // failure swaps in the bundled asset.
        client.onReceivedError(web, request("https://pos.restaurante.example/logo.png", mainFrame = false), hostLookupFailed)
        assertEquals("https://pos.restaurante.example/login", shadowOf(web).lastLoadedUrl)

        client.onReceivedError(web, request("https://pos.restaurante.example/login"), hostLookupFailed)
        assertEquals("file:///android_asset/offline.html", shadowOf(web).lastLoadedUrl)
        assertTrue(activity.assets.open("offline.html").bufferedReader().readText().contains("Sin conexión"))
    }

    @Test
    fun pageAlertShowsToastAndReturnsAtOnce() {
        val activity = start()
        var confirmed = false
        // The receiver records the result the client sets, so confirmed turning true shows the
        // alert was answered at once rather than held for a dialog.
        val result = JsResult { confirmed = it.result }
        assertTrue(shadowOf(activity.myWebView).webChromeClient.onJsAlert(activity.myWebView, null, "Mesa cerrada", result))
        assertTrue(confirmed)
        assertEquals("Mesa cerrada", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun printerSettingsShowSavedValuesAndSaveTrimmedOnlyOnGuardar() {
        // commit() writes synchronously, so the value is stored before the dialog reads it.
        prefs().edit().putString("ip_barra", "127.0.0.1").commit()
        val activity = start()
        val (dialog, fields) = openPrinterSettings(activity)
        assertEquals("Configuración Impresoras", shadowOf(dialog).title)
        // Keys that were never stored show as empty fields.
        assertEquals(listOf("", "127.0.0.1", "", ""), fields.map { it.text.toString() })
        // Padding is trimmed on save, and the untouched cocina field is still written as "", so
        // Guardar stores every field.
        fields[3].setText("  127.0.0.1 ")
        click(dialog, AlertDialog.BUTTON_POSITIVE)
        assertEquals("127.0.0.1", prefs().getString("ip_caja", null))
        assertEquals("", prefs().getString("ip_cocina", null))

        val (again, againFields) = openPrinterSettings(activity)
        againFields[0].setText("127.0.0.1")
        // The negative button discards the edit, leaving ip_cocina as it was.
        click(again, AlertDialog.BUTTON_NEGATIVE)
        assertEquals("", prefs().getString("ip_cocina", null))
    }

    @Test
    fun focusHidesSystemBarsAgainEachTime() {
        val activity = start()
        val controller = activity.window.insetsController!!
        // Repeated twice to show that each regained focus hides the bars again, not only the
        // first.
        repeat(2) {
            controller.show(WindowInsets.Type.systemBars())
            activity.onWindowFocusChanged(true)
            // Zero in the system-bar bits means both the status and navigation bars were requested
            // hidden.
            assertEquals(0, controller.requestedVisibleTypes and WindowInsets.Type.systemBars())
        }
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, controller.systemBarsBehavior)
    }

    @Test
    fun backStepsBackInHistoryThenMovesAppToBackground() {
        val activity = start()
        val web = shadowOf(activity.myWebView)
        web.setCanGoBack(true)
        // With history available, back steps once through the WebView and keeps the task in front.
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(shadowOf(activity).isTaskMovedToBack)

        web.setCanGoBack(false)
        // With no history, the bridge's close moves the task back without another goBack and
        // without finishing the activity.
        bridge(activity).cerrarVista()
        idle()
        assertEquals(1, web.goBackInvocations)
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun waiterModeHidesAndShowsTopBar() {
        val activity = start()
        val topBar = activity.findViewById<View>(R.id.topBar)
        // idle() runs whatever the bridge call posted to the main thread before visibility is
        // checked.
        bridge(activity).setModoMozoNative(true)
        idle()
        assertEquals(View.GONE, topBar.visibility)
        bridge(activity).setModoMozoNative(false)
        idle()
        assertEquals(View.VISIBLE, topBar.visibility)
    }

    @Test
    fun whatsAppShareOpensWaMeWithEncodedText() {
        val activity = start()
        bridge(activity).abrirWhatsApp("Mesa 4: 2 cañas")
        idle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // Form-style encoding: spaces become +, the colon becomes %3A and ñ becomes its two UTF-8
        // bytes %C3%B1.
        assertEquals("https://wa.me/?text=Mesa+4%3A+2+ca%C3%B1as", opened.dataString)
    }

    @Test
    fun closeReportGoesToPrintServiceAndSaysErrorPdfWithoutOne() {
        val activity = start()
        bridge(activity).descargarPDF()
        idle()
        // Robolectric has no print service: PrintManager logs that and returns.
        assertTrue(ShadowLog.getLogsForTag("PrintManager").any { it.msg.contains("android.software.print") })
        // With a print service present, no error toast appears.
        assertFalse(ShadowToast.showedToast("Error PDF"))

        // Once the service is removed, getSystemService returns null and the bridge falls back to
        // the "Error PDF" toast.
        Shadow.extract<ShadowContextImpl>(activity.baseContext).removeSystemService(Context.PRINT_SERVICE)
        bridge(activity).descargarPDF()
        idle()
        assertEquals("Error PDF", ShadowToast.getTextOfLatestToast())
    }

    /** Sets the station's IP to 127.0.0.1 in the settings, where a listener on 9100 stands in for its printer. */
    private fun printerAt(activity: MainActivity, station: Int): ServerSocket {
        val (dialog, fields) = openPrinterSettings(activity)
        // The station argument is the field index, as described in openPrinterSettings.
        fields[station].setText("127.0.0.1")
        click(dialog, AlertDialog.BUTTON_POSITIVE)
        // Bound to loopback with a backlog of 1; the 10-second timeout makes accept fail instead
        // of hanging when nothing connects.
        return ServerSocket(9100, 1, InetAddress.getLoopbackAddress()).also { printer = it; it.soTimeout = 10_000 }
    }

    /**
     * readBytes reads until the activity closes its connection, so the comparison sees the whole
     * ticket.
     */
    private fun received(printer: ServerSocket) = printer.accept().use { it.getInputStream().readBytes() }

    @Test
    fun ticketIsSentToStationPrinterWithResetTextFeedAndCut() {
        val activity = start()
        val printer = printerAt(activity, 0)
        bridge(activity).imprimir("Mesa 4 ñ", "COCINA")
        // This toast is asserted without idling, so it is shown during the imprimir call itself.
        assertTrue(ShadowToast.showedToast("Enviando a COCINA..."))
        // Text is encoded as ISO-8859-1, so ñ is one byte. It sits between the two-byte prefix and
        // the four-byte suffix that the test name calls reset and cut, and the four newlines are
        // the feed.
        val expected = byteArrayOf(0x1B, 0x40) + "Mesa 4 ñ".toByteArray(Charsets.ISO_8859_1) +
            "\n\n\n\n".toByteArray() + byteArrayOf(0x1D, 0x56, 0x41, 0x00)
        assertArrayEquals(expected, received(printer))
        // The success toast comes from the printing thread, so the test waits for it.
        waitForToast("✅ Ticket impreso en COCINA")
    }

    @Test
    fun ticketEndingInNulGetsNoFeedOrCut() {
        val activity = start()
        val printer = printerAt(activity, 1)
        // Lower-case "barra" reaches the field-1 printer, as "COCINA" reached field 0, so station
        // names match regardless of case.
        bridge(activity).imprimir("Cuenta\u0000", "barra")
        // A trailing NUL suppresses the newlines and the cut suffix; plain toByteArray() gives the
        // same bytes here because the text is ASCII.
        assertArrayEquals(byteArrayOf(0x1B, 0x40) + "Cuenta\u0000".toByteArray(), received(printer))
    }

    @Test
    fun ticketWithUnsetIpOrNoPrinterListeningSaysSo() {
        val activity = start()
        // No IP is stored for this station, so the warning names it exactly as given and nothing
        // is sent.
        bridge(activity).imprimir("Mesa 4", "Freidora")
        assertEquals("⚠️ IP de Freidora no configurada", ShadowToast.getTextOfLatestToast())

        // Caja's IP is saved, then its listener closed, so the connection is refused and the error
        // toast follows.
        printerAt(activity, 3).close()
        bridge(activity).imprimir("Mesa 4", "Caja")
        waitForToast("❌ Error impresora Caja: ")
    }
}
