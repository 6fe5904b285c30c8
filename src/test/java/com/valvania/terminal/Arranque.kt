package com.valvania.terminal

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import com.sunmi.peripheral.printer.InnerPrinterManager
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebSettings

/**
 * El arranque de la app aquí: Robolectric hace de Android y stubs/ de la impresora; luego hace la
 * parte de la página web, que llama al puente AndroidPrinter. No es una prueba: no afirma nada y
 * la orden normal de pruebas no lo corre. Lee -Dticket (archivo JSON), -Durl (dirección guardada)
 * y -Dagente (user agent del WebView).
 */
@RunWith(RobolectricTestRunner::class)
class Arranque {

    @Test
    fun arrancar() {
        System.getProperty("url")?.let {
            RuntimeEnvironment.getApplication().getSharedPreferences("valvania", Context.MODE_PRIVATE)
                .edit().putString("url", it).commit()
        }
        System.getProperty("agente")?.let { ShadowWebSettings.setDefaultUserAgent(it) }

        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val web = app.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        val puente = shadowOf(web).getJavascriptInterface("AndroidPrinter") as MainActivity.PuenteImpresora

        println("Dirección cargada: ${shadowOf(web).lastLoadedUrl}")
        println("AndroidPrinter.version(): ${puente.version()}")
        println("AndroidPrinter.disponible(): ${puente.disponible()}")
        println("AndroidPrinter.estado(): ${puente.estado()}")
        System.getProperty("ticket")?.let {
            println("AndroidPrinter.imprimir($it): \"${puente.imprimir(File(it).readText())}\"")
        }
        app.pause().stop().destroy()

        println("\nRegistro de la app:")
        ShadowLog.getLogs().filter { it.tag == "VantorelTerminal" || it.tag == "ValvaniaImpresora" }
            .forEach { println("  ${it.tag}: ${it.msg}") }
        println("\nPapel de la impresora:")
        println(InnerPrinterManager.getInstance().servicio?.leer())
    }
}
