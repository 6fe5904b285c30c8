/*
 * Tests the AndroidPrinter bridge that MainActivity registers on its WebView. Each test builds the
 * activity with Robolectric, takes the bridge object out of the shadow WebView and calls imprimir,
 * disponible, estado or version on it. It then checks what the printer service recorded in papel,
 * in print order. The manager is one shared instance, and each bindService puts a new service in
 * servicio, so papel only holds what the latest activity printed.
 */
package com.valvania.terminal

import android.graphics.Bitmap
import android.os.Build
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.sunmi.peripheral.printer.InnerPrinterManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** La impresora a través del puente AndroidPrinter que MainActivity da a la web (jobs 5 a 7). */
@RunWith(RobolectricTestRunner::class)
class ImpresoraTest {

    /**
     * The process-wide manager. Its servicio and conectado reflect the most recent bind or unbind
     * from whichever activity ran last.
     */
    private val equipo = InnerPrinterManager.getInstance()

    /**
     * Assumes the WebView is the first child of the content view. The cast fails if the layout or
     * the interface name changes.
     */
    private fun puente(a: MainActivity): MainActivity.PuenteImpresora {
        val wv = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        return shadowOf(wv).getJavascriptInterface("AndroidPrinter") as MainActivity.PuenteImpresora
    }

    /**
     * setup() runs the lifecycle through resume. By then the connection posted by bindService has
     * been delivered, which is why informaElEstadoALaWeb sees disponible() as true.
     */
    private fun abrir() = puente(Robolectric.buildActivity(MainActivity::class.java).setup().get())

    /**
     * Keeps only text items, in order, and drops avance, imagen and corte. The !! throws if no
     * activity has bound yet.
     */
    private fun textos() = equipo.servicio!!.papel.filter { it.tipo == "texto" }.map { it.texto }

    /**
     * Copies the ARGB pixels into a ZXing luminance source and binarizes them before decoding.
     * decode throws if no QR code is found, so a missing or unreadable code fails the test.
     */
    private fun leerQr(b: Bitmap): String {
        val pixeles = IntArray(b.width * b.height)
        b.getPixels(pixeles, 0, b.width, 0, 0, b.width, b.height)
        val fuente = RGBLuminanceSource(b.width, b.height, pixeles)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(fuente))).text
    }

    @Test
    fun imprimeElTicketCompleto() {
        val ticket = """{"estacion": {"nombre": "Estación Los Prados", "rnc": "101000001"},
            "encf": "E310000000123", "cliente": "Transporte del Caribe SRL",
            "lineas": [{"cantidad": "2", "descripcion": "Aceite 20W-50", "monto": "900.00"},
                       {"cantidad": "15.5", "descripcion": "Gasolina Premium", "monto": "4649.85"}],
            "subtotal": "4703.26", "itbis": "846.59", "total": "5549.85", "recibido": "6000.00",
            "devuelta": "450.15", "qrData": "https://ecf.example/consulta?encf=E310000000123",
            "codigoSeguridad": "A1B2C3", "fechaFirma": "17-12-2026 10:42:05", "mensaje": "¡Gracias!"}"""
        // An empty string means the ticket printed. Any other return value is an error message, as
        // in the disconnected case below.
        assertEquals("", abrir().imprimir(ticket))

        val papel = equipo.servicio!!.papel
        val nombre = papel.first { it.tipo == "texto" }
        assertEquals("Estación Los Prados\n", nombre.texto)
        assertEquals(1, nombre.alineacion)
        val t = textos()
        // Amounts are right-aligned to 32 columns: 26 spaces plus "900.00" (6) makes 32, "TOTAL:"
        // (6) plus 19 spaces plus "5549.85" (7) makes 32, and "Devuelta:" (9) plus 17 plus
        // "450.15" (6) makes 32.
        for (renglon in listOf("RNC: 101000001\n", "e-NCF: E310000000123\n", "Cliente: Transporte del Caribe SRL\n",
                "2 Aceite 20W-50\n", " ".repeat(26) + "900.00\n", "15.5 Gasolina Premium\n",
                "TOTAL:" + " ".repeat(19) + "5549.85\n", "Devuelta:" + " ".repeat(17) + "450.15\n",
                "A1B2C3\n", "17-12-2026 10:42:05\n", "\n¡Gracias!\n")) {
            assertTrue(renglon, t.contains(renglon))
        }
        // Exactly one image is expected. Decoding it must give back qrData.
        val qr = papel.single { it.tipo == "imagen" }.imagen!!
        assertEquals("https://ecf.example/consulta?encf=E310000000123", leerQr(qr))
        // The ticket ends with a three-line feed and then a cut.
        assertEquals(listOf("avance", "corte"), papel.takeLast(2).map { it.tipo })
        assertEquals("\n\n\n", papel[papel.size - 2].texto)
    }

    @Test
    fun dejaFueraLoQueFaltaOEsNuloYLineasQueNoSonObjetos() {
        // A blank name, null or empty fields, a non-object line and missing amounts, to check what
        // is left out and what gets a default.
        val ticket = """{"estacion": {"nombre": " ", "rnc": null}, "encf": "", "cliente": null,
            "lineas": ["suelta", {"descripcion": "Aceite"}], "total": "10.00", "codigoSeguridad": null,
            "qrData": null}"""
        assertEquals("", abrir().imprimir(ticket))
        val t = textos()
        // A blank station name falls back to "ESTACIÓN".
        assertEquals("ESTACIÓN\n", t.first())
        assertFalse(t.any { it.startsWith("RNC") || it.startsWith("e-NCF") || it.startsWith("Cliente") })
        // Lines sit between the second and third 32-dash separators. "suelta" is skipped. The
        // object with no cantidad or monto prints as 1 and 0.00, and 28 spaces plus "0.00" (4)
        // makes 32.
        val rayas = t.indices.filter { t[it] == "-".repeat(32) + "\n" }
        assertEquals(listOf("1 Aceite\n", " ".repeat(28) + "0.00\n"), t.subList(rayas[1] + 1, rayas[2]))
        assertFalse(t.any { it.startsWith("Código") || it.startsWith("Subtotal") })
        assertFalse(equipo.servicio!!.papel.any { it.tipo == "imagen" })
    }

    @Test
    fun sinConexionOConDatosIlegiblesDevuelveElErrorSinImprimir() {
        // Only create() runs, so the connection posted to the main looper has not been delivered
        // yet.
        val p = puente(Robolectric.buildActivity(MainActivity::class.java).create().get())
        // La conexión llega después, por el hilo principal.
        assertFalse(p.disponible())
        assertEquals("La impresora no está conectada", p.imprimir("{}"))
        // Idling the main looper delivers onConnected.
        shadowOf(Looper.getMainLooper()).idle()
        // Malformed JSON returns an error instead of throwing, and nothing reaches papel.
        assertTrue(p.imprimir("{no es un ticket").isNotEmpty())
        assertTrue(equipo.servicio!!.papel.isEmpty())
        // Clears the callback and calls onDisconnected, so the bridge must report the printer as
        // gone again.
        equipo.caerServicio()
        assertFalse(p.disponible())
        assertEquals("La impresora no está conectada", p.imprimir("{}"))
    }

    @Test
    fun informaElEstadoALaWeb() {
        val p = abrir()
        assertTrue(p.disponible())
        assertEquals("1.1.0", p.version())
        val estado = JSONObject(p.estado())
        assertEquals("1.1.0", estado.getString("version"))
        assertTrue(estado.getBoolean("impresora"))
        assertEquals(Build.MODEL, estado.getString("modelo"))
        assertEquals(Build.VERSION.RELEASE, estado.getString("android"))
    }

    @Test
    fun sueltaLaImpresoraAlDestruirLaActividad() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        // conectado is true while a callback is bound. Destroying the activity must unbind with
        // that same callback, or it stays true.
        assertTrue(equipo.conectado)
        app.destroy()
        assertFalse(equipo.conectado)
    }
}
