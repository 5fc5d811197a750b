/*
 * Hosts a full-screen, always-on WebView that loads the point-of-sale web app and gives its
 * JavaScript a native bridge. onCreate sets up the window, asks about battery optimisation, takes
 * a multicast lock and configures the WebView. The WebView's client keeps navigation within one
 * domain and swaps in a bundled offline page on main-frame errors. The nested bridge class toggles
 * the top bar, triggers back navigation, opens WhatsApp, prints the page to PDF and sends raw text
 * tickets to network printers over TCP. Printer addresses live in a private preferences file
 * written by the settings dialog behind the top bar and read by the bridge with the same key
 * scheme, so both must stay in step.
 */
package org.selnedor.kuin

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * Not private because the bridge's PDF export reads it to build a print adapter; it is
     * assigned in onCreate before any page can call the bridge.
     */
    lateinit var myWebView: WebView
    private lateinit var jsBridge: WebAppInterface
    /**
     * Null only until activarRedLocal runs, which is why the release in onDestroy is null-safe.
     */
    private var multicastLock: WifiManager.MulticastLock? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_main)

        myWebView = findViewById(R.id.mainWebView)
        val topBar = findViewById<View>(R.id.topBar)

        topBar.setOnClickListener {
            mostrarDialogoConfiguracion()
        }

        // The battery prompt is only shown, not awaited, so setup and page loading continue behind
        // it.
        solicitarPrioridadMaxima()
        activarRedLocal()

        configurarNavegador()


        // The callback is always enabled, so the system back action never finishes the activity:
        // it walks WebView history first and then only sends the task to the background, keeping
        // the page state.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (myWebView.canGoBack()) {
                    myWebView.goBack()
                } else {
                    moveTaskToBack(true)
                }
            }
        })
    }

    private fun solicitarPrioridadMaxima() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            // Prompts only when the app is not already exempt, so once the exemption is granted
            // the dialog stops appearing on launch.
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                AlertDialog.Builder(this)
                    .setTitle("Rendimiento Óptimo")
                    .setMessage("Para garantizar que la aplicación envíe comandas sin interrupciones, recomendamos desactivar el ahorro de batería.")
                    .setPositiveButton("Configurar") { _, _ ->
                        try {
                            // Caught because a device may have no activity for this settings
                            // action; the failure is only logged.
                            startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    .setNegativeButton("Más tarde", null)
                    .show()
            }
        }
    }

    private fun activarRedLocal() {
        val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val lock = wifi.createMulticastLock("VictusLock")
        // Held from here until onDestroy, so while the activity exists the Wi-Fi interface keeps
        // receiving multicast packets.
        lock.acquire()
        multicastLock = lock
    }

    override fun onDestroy() {
        multicastLock?.release()
        super.onDestroy()
    }

    private fun configurarNavegador() {
        val webSettings = myWebView.settings

        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        // With caching off every load goes to the network, so a lost connection surfaces through
        // onReceivedError rather than as a stale cached page.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE

        // Puente JS -> nativo, expuesto como "VictusNative"
        jsBridge = WebAppInterface(this)
        myWebView.addJavascriptInterface(jsBridge, "VictusNative")

        myWebView.webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: android.webkit.JsResult?): Boolean {
                Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
                // Confirming releases the page's blocked alert() call, and returning true stops
                // the WebView from drawing its own dialog, so alerts appear only as short toasts.
                result?.confirm()
                return true
            }
        }

        myWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url.toString()
                // WhatsApp links are handed to the system as a view intent and never loaded in the
                // WebView; returning true cancels the in-WebView navigation even when no app can
                // take the intent.
                if (url.contains("wa.me") || url.startsWith("whatsapp://")) {
                    try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (e: Exception) { e.printStackTrace(); Toast.makeText(this@MainActivity, "WhatsApp no instalado", Toast.LENGTH_SHORT).show() }
                    return true
                }
                val host = request?.url?.host?.lowercase(Locale.ROOT) ?: return true
                // Returning false lets the WebView load the URL, which happens only for the exact
                // domain or a subdomain: pos. followed by the domain passes the suffix test, while
                // otro followed by the domain lacks the dot and fails both tests, so it is dropped
                // without opening anything. A request with no host is dropped too.
                return !(host == "restaurante.example" || host.endsWith(".restaurante.example"))
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // Only a failure of the top-level document swaps in the offline page; failed
                // images or scripts leave the current page alone.
                if (request?.isForMainFrame == true) view?.loadUrl("file:///android_asset/offline.html")
            }
        }

        myWebView.loadUrl("https://pos.restaurante.example/login")
    }

    // --- DIALOGO DE CONFIGURACIÓN ---
    private fun mostrarDialogoConfiguracion() {
        val prefs = getSharedPreferences("PrintersConfig", Context.MODE_PRIVATE)

        // Contenedor de los campos
        val containerLayout = android.widget.LinearLayout(this)
        containerLayout.orientation = android.widget.LinearLayout.VERTICAL
        containerLayout.setPadding(60, 40, 60, 20) // Padding general

        val estaciones = listOf("Cocina", "Barra", "Freidora", "Caja")
        // Filled in the same order as estaciones, which the save handler relies on when it maps
        // each field back by index.
        val campos = mutableListOf<EditText>()

        for (est in estaciones) {
            val label = android.widget.TextView(this)
            label.text = est
            label.typeface = android.graphics.Typeface.DEFAULT_BOLD
            containerLayout.addView(label)

            val input = EditText(this)
            // Station names become preference keys by lowercasing, e.g. Freidora gives
            // ip_freidora; imprimir builds the key the same way from its destino argument, so a
            // station renamed here must match the name the web app sends.
            val key = "ip_${est.lowercase()}"
            input.setText(prefs.getString(key, ""))
            containerLayout.addView(input)
            campos.add(input)
        }

        AlertDialog.Builder(this)
            .setTitle("Configuración Impresoras")
            .setView(ScrollView(this).apply { addView(containerLayout) })
            .setPositiveButton("Guardar") { _, _ ->
                val editor = prefs.edit()
                // Every field is written on save, blank ones included; a blank field is stored as
                // an empty string, which imprimir treats as not configured.
                campos.forEachIndexed { index, input ->
                    val ip = input.text.toString().trim()
                    val key = "ip_${estaciones[index].lowercase()}"
                    editor.putString(key, ip)
                }
                editor.apply()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied on each focus gain so the bars hide again after a dialog closes or after a
        // swipe has brought them back.
        if (hasFocus) hideSystemUI()
    }

    private fun hideSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A null controller skips hiding until the next focus gain; with this behaviour a
            // swipe shows the bars only temporarily.
            window.insetsController?.let {
                it.hide(android.view.WindowInsets.Type.systemBars())
                it.systemBarsBehavior = android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    /**
     * Each annotated method is called from page JavaScript on a WebView background thread, not the
     * main thread, so view, dispatcher and toast work is posted with runOnUiThread.
     */
    class WebAppInterface(private val activity: MainActivity) {

        @JavascriptInterface
        fun setModoMozoNative(isMozo: Boolean) {
            activity.runOnUiThread {
                val topBar = activity.findViewById<View>(R.id.topBar)
                // Hiding the bar also removes the only tap target that opens the printer settings
                // dialog, until the page calls this again with false.
                if (isMozo) topBar.visibility = View.GONE else topBar.visibility = View.VISIBLE
            }
        }

        @JavascriptInterface
        fun cerrarVista() {
            activity.runOnUiThread {
                // Runs the same callback as the system back action: WebView history first,
                // otherwise the task moves to the background.
                activity.onBackPressedDispatcher.onBackPressed()
            }
        }

        @JavascriptInterface
        fun abrirWhatsApp(mensaje: String) {
            activity.runOnUiThread {
                try {
                    // URL-encoding keeps spaces and accents intact in the text parameter; the
                    // intent is started directly, so shouldOverrideUrlLoading never sees this URL.
                    val url = "https://wa.me/?text=" + URLEncoder.encode(mensaje, "UTF-8")
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(activity, "Error WhatsApp", Toast.LENGTH_SHORT).show()
                }
            }
        }

        @JavascriptInterface
        fun descargarPDF() {
            activity.runOnUiThread {
                try {
                    val fecha = SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.getDefault()).format(Date())
                    val nombreArchivo = "Cierre_X_$fecha"
                    val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                    // The adapter prints whatever the WebView currently shows; the name, Cierre_X_
                    // plus a yyyy-MM-dd_HH-mm stamp, labels both the print job and the document.
                    val adapter = activity.myWebView.createPrintDocumentAdapter(nombreArchivo)
                    printManager.print(nombreArchivo, adapter, PrintAttributes.Builder().build())
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(activity, "Error PDF", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // --- IMPRESIÓN WIFI ---
        @JavascriptInterface
        fun imprimir(datos: String, destino: String) {
            // The toast is posted asynchronously while the address lookup below carries on in the
            // bridge thread.
            activity.runOnUiThread {
                Toast.makeText(activity, "Enviando a $destino...", Toast.LENGTH_SHORT).show()
            }

            // 1. Buscar IP guardada
            val prefs = activity.getSharedPreferences("PrintersConfig", Context.MODE_PRIVATE)
            val key = "ip_${destino.lowercase()}" // ip_cocina, ip_barra...
            // Uses the same preferences file and key scheme as the settings dialog; destino is
            // lowercased, so Caja and CAJA both resolve to ip_caja.
            val ip = prefs.getString(key, "") ?: ""

            // A missing or blank address ends the call here with a warning, and no thread is
            // started.
            if (ip.isEmpty()) {
                activity.runOnUiThread {
                    Toast.makeText(activity, "⚠️ IP de $destino no configurada", Toast.LENGTH_LONG).show()
                }
                return
            }

            // 2. Enviar por red
            Thread {
                // Socket work gets its own thread so the bridge thread is not held through the
                // connect timeout and the pause below; the finally block closes the socket on
                // every path, including a failed connect.
                val socket = java.net.Socket()
                try {
                    socket.tcpNoDelay = true

                    // Timeout de 5 seg para no colgar si la IP está mal
                    socket.connect(java.net.InetSocketAddress(ip, 9100), 5000)
                    val out = java.io.DataOutputStream(socket.getOutputStream())

                    // Inicializar (Resetear impresora)
                    out.write(byteArrayOf(0x1B, 0x40))

                    // Enviar texto plano (ISO-8859-1 para soportar Ñ y acentos)
                    val bytes = datos.toByteArray(Charsets.ISO_8859_1)
                    // Characters outside ISO-8859-1 are replaced by the encoder rather than
                    // failing the job. A payload ending in NUL is sent as-is, NUL included, with
                    // no feed or cut, so the page decides whether a cut follows.
                    out.write(bytes)

                    // --- Corte de papel si los datos no terminan en NUL ---
                    if (!datos.endsWith("\u0000")) {
                        // 1. Avanzar un poco el papel (4 líneas)
                        out.write("\n\n\n\n".toByteArray())

                        // 2. ENVIAR COMANDO DE CORTE (GS V A 0)
                        out.write(byteArrayOf(0x1D, 0x56, 0x41, 0x00))
                    }
                    // ------------------------------------------------

                    out.flush()
                    Thread.sleep(500) // Esperar un poco antes de cerrar
                    out.close()
                    socket.close()

                    // Success is reported only after the flush, the pause and both closes have
                    // completed without throwing.
                    activity.runOnUiThread {
                        Toast.makeText(activity, "✅ Ticket impreso en $destino", Toast.LENGTH_SHORT).show()
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    // Any failure, such as a refused or timed-out connect, is shown with the
                    // destination and exception message; the job is not retried.
                    activity.runOnUiThread {
                        Toast.makeText(activity, "❌ Error impresora $destino: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                } finally {
                    socket.close()
                }
            }.start()
        }
    }
}
