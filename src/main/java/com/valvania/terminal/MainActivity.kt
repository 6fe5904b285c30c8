package com.valvania.terminal

import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

/**
 * Muestra la terminal en pantalla completa y la conecta con la impresora
 * térmica del dispositivo.
 *
 * WebView usa el motor de Chrome que trae el sistema. Cuando ese motor tiene
 * una versión vieja, esta app carga la terminal clásica. La elección se hace
 * leyendo el motor en vivo en cada arranque, salvo que haya una dirección
 * guardada en las preferencias.
 */
class MainActivity : AppCompatActivity() {

    private val etiqueta = "VantorelTerminal"

    /** Terminal moderna. */
    private val terminalModerno = "https://app.vantorel.example/terminal/"

    /** Terminal clásica, para motores viejos. */
    private val terminalClasico = "https://app.vantorel.example/t/"

    /**
     * Por debajo de esta versión del motor de Chrome se carga la terminal
     * clásica.
     */
    private val motorMinimo = 94

    /** El WebView vive en esta variable y puede volver a crearse si se cae el renderer. */
    private lateinit var web: WebView

    private lateinit var impresora: Impresora

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read here only for the log. The log line ignores any saved "url" preference, so it can
        // name a terminal that is not the one loaded.
        val motor = versionDelMotor()
        Log.i(etiqueta, "Motor del navegador: Chrome $motor · terminal " +
                if (motor in 1 until motorMinimo) "clásico" else "moderno")

        impresora = Impresora(this)
        impresora.conectar()

        web = crearWeb()
        setContentView(web)
        pantallaCompleta()
        web.loadUrl(direccionDelTerminal())

        // Atrás navega dentro de la terminal en vez de cerrar la app.
        // Solo cierra la app cuando ya no hay a dónde regresar.
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (web.canGoBack()) web.goBack() else finish()
            }
        })
    }

    /**
     * Crea una instancia nueva del terminal. Se llama al inicio y, si el renderer
     * del WebView se cae, también, sin cerrar la app.
     */
    private fun crearWeb(): WebView {
        val wv = WebView(this)
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(false)
            builtInZoomControls = false
            mediaPlaybackRequiresUserGesture = false
            // Identifica a la app nativa en el user agent.
            userAgentString = "$userAgentString VantorelTerminal/${BuildConfig.VERSION_NAME}"
        }
        wv.webViewClient = object : WebViewClient() {
            override fun onRenderProcessGone(view: WebView?, detail: android.webkit.RenderProcessGoneDetail?): Boolean {
                // El proceso del renderer murió pero la app sigue. Se quita el WebView caído
                // y se monta uno nuevo.
                Log.w(etiqueta, "El navegador incrustado murió; se recupera la pantalla")
                // Any error from the removal or destroy is swallowed so that the replacement below
                // still runs.
                try { (view?.parent as? android.view.ViewGroup)?.removeView(view); view?.destroy() } catch (_: Throwable) {}
                // Reassigning web points the back callback and later calls at the new instance.
                web = crearWeb()
                setContentView(web)
                pantallaCompleta()
                web.loadUrl(direccionDelTerminal())
                Toast.makeText(this@MainActivity, "Se recuperó la pantalla", Toast.LENGTH_SHORT).show()
                // Returning false here would let the system kill the app along with the renderer.
                return true // se manejó: que la app no muera
            }
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only failures of the page itself show a message. Failed images or scripts are
                // ignored.
                if (request?.isForMainFrame == true) {
                    Toast.makeText(this@MainActivity, "Sin conexión con el servidor. Reintentando…", Toast.LENGTH_LONG).show()
                }
            }
        }
        wv.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    Log.e(etiqueta, "[web] ${m.message()} (${m.sourceId()}:${m.lineNumber()})")
                }
                // Returning true consumes every console message, so only errors reach the log.
                return true
            }
        }
        // The web side calls this object by this exact name.
        wv.addJavascriptInterface(PuenteImpresora(), "AndroidPrinter")
        return wv
    }

    /**
     * Qué terminal cargar: la dirección guardada en las preferencias si la hay;
     * si no, depende del motor del celular.
     */
    private fun direccionDelTerminal(): String {
        val preferencia = getSharedPreferences("valvania", MODE_PRIVATE)
        // La dirección guardada gana sobre todo.
        preferencia.getString("url", null)?.let { return it }
        // Sin preferencia, se decide solo por la versión del motor del celular.
        val motor = versionDelMotor()
        // 0 means unreadable and falls outside 1 until 94, so it loads the modern terminal. Only 1
        // to 93 load the classic one; for example 93 loads the classic terminal and 94 the modern
        // one.
        return if (motor in 1 until motorMinimo) terminalClasico else terminalModerno
    }

    /** Versión mayor del motor de Chrome que usa este celular (0 si no se pudo leer). */
    private fun versionDelMotor(): Int = try {
        // Picks the major version after "Chrome/"; for example "Chrome/120.0.6099.43" gives 120.
        // If there is no match or the number does not parse, the result is 0.
        WebSettings.getDefaultUserAgent(this)
            .let { Regex("Chrome/(\\d+)").find(it)?.groupValues?.get(1)?.toIntOrNull() }
            ?: 0
    } catch (t: Throwable) {
        Log.w(etiqueta, "No se pudo leer la versión del motor", t); 0
    }

    /** Lleva la app a lo ancho de toda la pantalla, sin barras del sistema. */
    private fun pantallaCompleta() {
        supportActionBar?.hide()
        // The whole flag block is deprecated. The suppression covers the entire assignment.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    override fun onDestroy() {
        // If onCreate never got as far as assigning impresora, there is nothing to disconnect.
        if (::impresora.isInitialized) impresora.desconectar()
        super.onDestroy()
    }

    /**
     * Lo que la terminal puede preguntar desde el JavaScript de la web:
     *   AndroidPrinter.imprimir(json) devuelve "" si todo salió bien, o el
     *   mensaje de error legible si algo falló.
     *   AndroidPrinter.disponible() dice si hay una impresora térmica lista.
     */
    inner class PuenteImpresora {
        /**
         * Only methods with this annotation are visible to JavaScript.
         */
        @JavascriptInterface
        fun imprimir(json: String): String = try {
            // A null result from the printer means success and becomes the empty string.
            impresora.imprimir(JSONObject(json)) ?: ""
        } catch (t: Throwable) {
            Log.e(etiqueta, "Fallo en el puente de impresión", t)
            // The caller always gets a non-empty error text, even when the exception has no
            // message.
            t.message ?: "Datos del ticket ilegibles (${t.javaClass.simpleName})"
        }

        /**
         * Any failure reports the printer as unavailable instead of throwing into JavaScript.
         */
        @JavascriptInterface fun disponible(): Boolean = try { impresora.disponible() } catch (t: Throwable) { false }

        /** Versión instalada del terminal. */
        @JavascriptInterface fun version(): String = BuildConfig.VERSION_NAME

        /** Estado en JSON: versión, impresora, modelo y versión de Android. */
        @JavascriptInterface fun estado(): String = try {
            JSONObject()
                .put("version", BuildConfig.VERSION_NAME)
                .put("impresora", impresora.disponible())
                .put("modelo", android.os.Build.MODEL)
                .put("android", android.os.Build.VERSION.RELEASE)
                .toString()
        } catch (t: Throwable) { "{\"error\":\"${t.message}\"}" }
    }
}
