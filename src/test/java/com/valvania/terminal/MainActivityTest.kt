/*
 * Tests how MainActivity sets up its WebView terminal. It checks which address is loaded, the
 * WebView settings, the immersive full screen, back navigation, recovery from a crashed renderer,
 * and which errors get reported. Each helper call builds a fresh activity, so changes to the
 * default user agent or the saved "url" preference made between calls affect the next load.
 * Results are read from the Robolectric shadows of the WebView and from toasts and the
 * "VantorelTerminal" log.
 */
package com.valvania.terminal

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebSettings

/** La terminal tal como Android crea MainActivity (jobs 1 a 4). */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val moderno = "https://app.vantorel.example/terminal/"
    private val clasico = "https://app.vantorel.example/t/"

    private fun abrir(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun web(a: MainActivity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /**
     * Builds a new activity on every call, so it reflects whatever user agent or preference is set
     * at that moment.
     */
    private fun cargada(): String = shadowOf(web(abrir())).lastLoadedUrl

    private fun registro() = ShadowLog.getLogsForTag("VantorelTerminal").map { it.msg }

    @Test
    fun abreLaTerminalModernaAPantallaCompleta() {
        val a = abrir()
        val wv = web(a)
        assertEquals(moderno, shadowOf(wv).lastLoadedUrl)
        assertTrue(wv.settings.javaScriptEnabled)
        assertTrue(wv.settings.domStorageEnabled)
        // The app appends its own token to the engine's user agent.
        assertTrue(wv.settings.userAgentString.endsWith(" VantorelTerminal/1.1.0"))
        assertFalse(a.supportActionBar!!.isShowing)
        @Suppress("DEPRECATION")
        val inmersivo = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        @Suppress("DEPRECATION")
        assertEquals(inmersivo, a.window.decorView.systemUiVisibility and inmersivo)
        // The test environment's default user agent is logged as Chrome 0 and still gets the
        // modern terminal.
        assertTrue(registro().contains("Motor del navegador: Chrome 0 · terminal moderno"))
    }

    @Test
    fun eligeLaTerminalPorElMotorSalvoDireccionGuardada() {
        // The cutoff lies between 93 and 94: Chrome 93 gets the classic address and Chrome 94 the
        // modern one.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 11) Chrome/93.0.4577.82 Mobile")
        assertEquals(clasico, cargada())
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 11) Chrome/94.0.4606.61 Mobile")
        assertEquals(moderno, cargada())
        // A saved address wins over the engine-based choice.
        RuntimeEnvironment.getApplication().getSharedPreferences("valvania", Context.MODE_PRIVATE)
            .edit().putString("url", "https://otra.example/caja/").commit()
        assertEquals("https://otra.example/caja/", cargada())
    }

    @Test
    fun atrasVuelveEnElHistorialYSinHistorialCierra() {
        val a = abrir()
        val wv = shadowOf(web(a))
        // Two entries let the first back press go back once. The second press finds no earlier
        // entry and finishes the activity.
        wv.pushEntryToHistory(moderno)
        wv.pushEntryToHistory(moderno + "venta")
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, wv.goBackInvocations)
        assertFalse(a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun unRendererCaidoSeReemplazaYLaAppSigue() {
        val a = abrir()
        val caido = web(a)
        // Returning true marks the crash as handled. The activity must then put in a new WebView
        // that loads the same address, show a toast and keep running.
        assertTrue(shadowOf(caido).webViewClient.onRenderProcessGone(caido, null))
        val nuevo = web(a)
        assertNotSame(caido, nuevo)
        assertEquals(moderno, shadowOf(nuevo).lastLoadedUrl)
        assertEquals("Se recuperó la pantalla", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
    }

    /**
     * A minimal request where only isForMainFrame varies, used to tell page failures from resource
     * failures.
     */
    private fun peticion(principal: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(moderno)
        override fun isForMainFrame() = principal
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun avisaSoloLaCaidaDeLaPaginaYLosErroresDeConsola() {
        val wv = web(abrir())
        val cliente = shadowOf(wv).webViewClient
        // A failed subresource shows nothing. Only a main-frame failure shows the retry toast.
        cliente.onReceivedError(wv, peticion(false), null)
        assertEquals(0, ShadowToast.shownToastCount())
        cliente.onReceivedError(wv, peticion(true), null)
        assertEquals("Sin conexión con el servidor. Reintentando…", ShadowToast.getTextOfLatestToast())

        val consola = shadowOf(wv).webChromeClient
        // ERROR-level console messages are logged as "[web] message (file:line)", while LOG-level
        // ones are dropped.
        consola.onConsoleMessage(ConsoleMessage("falló la venta", "app.js", 12, ConsoleMessage.MessageLevel.ERROR))
        consola.onConsoleMessage(ConsoleMessage("hola", "app.js", 3, ConsoleMessage.MessageLevel.LOG))
        assertTrue(registro().contains("[web] falló la venta (app.js:12)"))
        assertFalse(registro().any { it.contains("hola") })
    }
}
