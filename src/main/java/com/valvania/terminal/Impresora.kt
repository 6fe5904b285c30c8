/*
 * Prints a sale ticket described by a JSON object on the Sunmi built-in thermal printer. conectar
 * binds the system printer service asynchronously, and its callback stores the service in
 * servicio; until onConnected has run, imprimir returns an error string without printing. imprimir
 * runs the sections in a fixed order (header from the nested "estacion" object, receipt data, item
 * lines, totals, QR seal), then feeds paper and cuts. Optional fields go through conValor or the
 * same check, so a blank value or the literal "null" is skipped. Text layout assumes a
 * 32-character line.
 */
package com.valvania.terminal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.SunmiPrinterService
import org.json.JSONObject

/**
 * Maneja la impresora térmica a través del servicio de impresión de Sunmi. Todo texto y QR se
 * dibuja en código.
 */
class Impresora(private val contexto: Context) {

    /**
     * Written only by the bind callbacks and desconectar; a null value means not connected, which
     * disponible and imprimir rely on.
     */
    private var servicio: SunmiPrinterService? = null
    /**
     * Kept so desconectar can pass the same callback object to unBindService.
     */
    private var conexion: InnerPrinterCallback? = null
    private val etiqueta = "ValvaniaImpresora"

    /** Ancho de línea en caracteres. */
    private val ancho = 32

    /** Conecta con el servicio del sistema. Tolerante a fallos: si no hay impresora, no explota. */
    fun conectar() {
        try {
            // The also block assigns conexion while the argument is evaluated, before bindService
            // runs, so conexion is set even if the bind throws.
            InnerPrinterManager.getInstance().bindService(contexto, object : InnerPrinterCallback() {
                override fun onConnected(service: SunmiPrinterService) {
                    servicio = service
                    Log.i(etiqueta, "Impresora conectada")
                }

                override fun onDisconnected() {
                    servicio = null
                    Log.w(etiqueta, "Impresora desconectada")
                }
            }.also { conexion = it })
        } catch (e: Throwable) {
            // Failures are only logged, so servicio stays null and later prints report the printer
            // as not connected.
            Log.e(etiqueta, "No se pudo conectar con la impresora: ${e.message}")
        }
    }

    fun desconectar() {
        try {
            InnerPrinterManager.getInstance().unBindService(contexto, conexion)
        } catch (e: Exception) {
            Log.e(etiqueta, "No se pudo soltar la impresora: ${e.message}")
        }
        // Cleared even when unbinding failed, so disponible turns false at once instead of waiting
        // for onDisconnected.
        servicio = null
    }

    fun disponible(): Boolean = servicio != null

    /**
     * Imprime el ticket. Devuelve null si salió bien, o un mensaje de error legible si falló;
     * nunca lanza una excepción.
     */
    fun imprimir(datos: JSONObject): String? {
        // Takes a local copy, so the whole ticket uses one service reference even if a callback
        // clears servicio partway through.
        val service = servicio ?: return "La impresora no está conectada"
        return try {
            service.printerInit(null)

            // Only the header reads the nested "estacion" object; every other section reads
            // top-level keys of datos.
            cabecera(service, datos.optJSONObject("estacion"))
            comprobante(service, datos)
            lineas(service, datos)
            totales(service, datos)
            sello(service, datos)
            service.lineWrap(3, null)
            service.cutPaper(null)
            null // éxito
        } catch (e: Throwable) {
            // Any failure ends the ticket partway, and whatever was already sent stays on the
            // paper without the final cut.
            Log.e(etiqueta, "Fallo imprimiendo", e)
            // The exception's own message wins when present, and the class-name text is only the
            // fallback.
            e.message ?: "La impresora rechazó el ticket (${e.javaClass.simpleName})"
        }
    }

    private fun cabecera(service: SunmiPrinterService, est: JSONObject?) {
        // Alignment carries over into later sections until changed; comprobante sets 0 before
        // printing its left-hand labels.
        service.setAlignment(1, null)
        service.setFontSize(26f, null)
        // Unlike the other header fields, the name is never skipped: texto substitutes "ESTACIÓN"
        // when it is missing, blank or "null".
        service.printTextWithFont(texto(est, "nombre", "ESTACIÓN") + "\n", null, 26f, null)

        service.setFontSize(22f, null)
        conValor(est, "direccion") { service.printTextWithFont(it + "\n", null, 22f, null) }
        conValor(est, "sucursal") { service.printTextWithFont("Sucursal: $it\n", null, 22f, null) }
        conValor(est, "rnc") { service.printTextWithFont("RNC: $it\n", null, 22f, null) }
        conValor(est, "telefono") { service.printTextWithFont("Tel: $it\n", null, 22f, null) }

        service.lineWrap(1, null)
    }

    private fun comprobante(service: SunmiPrinterService, d: JSONObject?) {
        service.setAlignment(0, null)
        conValor(d, "tipoEcf") { service.printTextWithFont(it + "\n", null, 24f, null) }
        conValor(d, "encf") { service.printTextWithFont("e-NCF: $it\n", null, 24f, null) }
        conValor(d, "cliente") { service.printTextWithFont("Cliente: $it\n", null, 22f, null) }
        conValor(d, "rnc") { service.printTextWithFont("RNC: $it\n", null, 22f, null) }
        conValor(d, "fechaEmision") { service.printTextWithFont("Fecha Emisión: $it\n", null, 22f, null) }
        conValor(d, "fechaVencimiento") { service.printTextWithFont("Fecha Venc.: $it\n", null, 22f, null) }
        conValor(d, "saleId") { service.printTextWithFont("Nro. venta: $it\n", null, 22f, null) }
        service.lineWrap(1, null)
    }

    private fun lineas(service: SunmiPrinterService, d: JSONObject) {
        service.printTextWithFont(raya() + "\n", null, 22f, null)
        service.printTextWithFont(dosColumnas("CANT / DESCRIPCIÓN", "VALOR") + "\n", null, 22f, null)
        service.printTextWithFont(raya() + "\n", null, 22f, null)

        // With no "lineas" array, only the column heading between two rules is printed, without a
        // closing rule.
        val arr = d.optJSONArray("lineas") ?: return
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped without an error.
            val linea = arr.optJSONObject(i) ?: continue
            val cantidad = linea.optString("cantidad", "1")
            val descripcion = linea.optString("descripcion", "")
            val monto = linea.optString("monto", "0.00")
            service.printTextWithFont("$cantidad $descripcion\n", null, 22f, null)
            // The amount goes right-aligned on its own row, e.g. "150.00" gets 32 − 0 − 6 = 26
            // leading spaces.
            service.printTextWithFont(dosColumnas("", monto) + "\n", null, 22f, null)
        }
        service.printTextWithFont(raya() + "\n", null, 22f, null)
    }

    private fun totales(service: SunmiPrinterService, d: JSONObject?) {
        conValor(d, "subtotal") { service.printTextWithFont(dosColumnas("Subtotal:", it) + "\n", null, 22f, null) }
        conValor(d, "itbis") { service.printTextWithFont(dosColumnas("ITBIS:", it) + "\n", null, 22f, null) }
        // The total is the only totals row in the larger size 26.
        conValor(d, "total") { service.printTextWithFont(dosColumnas("TOTAL:", it) + "\n", null, 26f, null) }
        conValor(d, "recibido") { service.printTextWithFont(dosColumnas("Recibido:", it) + "\n", null, 22f, null) }
        conValor(d, "devuelta") { service.printTextWithFont(dosColumnas("Devuelta:", it) + "\n", null, 22f, null) }
        service.lineWrap(1, null)
    }

    private fun sello(service: SunmiPrinterService, d: JSONObject) {
        service.setAlignment(1, null)

        val qrData = d.optString("qrData", "")
        // The comparison with "null" covers a JSON null, which optString returns as the text
        // "null".
        if (qrData.isNotBlank() && qrData != "null") {
            val bitmap = dibujarQr(qrData)
            // If the QR could not be drawn, only the line feed is printed in its place.
            if (bitmap != null) service.printBitmap(bitmap, null)
            service.lineWrap(1, null)
        }

        val codigoSeguridad = d.optString("codigoSeguridad", "")
        if (codigoSeguridad.isNotBlank() && codigoSeguridad != "null") {
            service.printTextWithFont("Código de seguridad\n", null, 20f, null)
            service.printTextWithFont("$codigoSeguridad\n", null, 24f, null)
        }

        val fechaFirma = d.optString("fechaFirma", "")
        if (fechaFirma.isNotBlank() && fechaFirma != "null") {
            service.printTextWithFont("Fecha de firma\n", null, 20f, null)
            service.printTextWithFont("$fechaFirma\n", null, 22f, null)
        }

        val mensaje = d.optString("mensaje", "")
        if (mensaje.isNotBlank() && mensaje != "null") {
            service.printTextWithFont("\n$mensaje\n", null, 22f, null)
        }
    }

    /**
     * Gives a rule of exactly ancho (32) dashes.
     */
    private fun raya(): String = "-".repeat(ancho)

    private fun dosColumnas(izq: String, der: String): String {
        // Example: "Subtotal:" (9) and "1,250.00" (8) leave 32 − 9 − 8 = 15 spaces. If the two
        // texts fill or exceed the line, a single space is used and the row is longer than ancho.
        val espacios = ancho - izq.length - der.length
        return if (espacios > 0) izq + " ".repeat(espacios) + der else "$izq $der"
    }

    private fun texto(o: JSONObject?, clave: String, porDefecto: String): String {
        // Both a null object and a missing key produce "", which then falls back to porDefecto.
        val v = o?.optString(clave, "") ?: ""
        return if (v.isBlank() || v == "null") porDefecto else v
    }

    /**
     * Runs bloque only for a real value, so absent, blank or "null" fields print nothing at all,
     * not even their label.
     */
    private fun conValor(o: JSONObject?, clave: String, bloque: (String) -> Unit) {
        val v = o?.optString(clave, "") ?: ""
        if (v.isNotBlank() && v != "null") bloque(v)
    }

    /** Pinta el contenido como un QR en un Bitmap, listo para mandarlo a imprimir como imagen. */
    private fun dibujarQr(contenido: String): Bitmap? {
        return try {
            // The QR is a fixed 240×240 pixels, whatever the length of the content.
            val tam = 240
            // encode scales the code to fill the requested size and throws for content it cannot
            // encode; the catch below handles that.
            val matriz = QRCodeWriter().encode(contenido, BarcodeFormat.QR_CODE, tam, tam)
            val bitmap = Bitmap.createBitmap(tam, tam, Bitmap.Config.ARGB_8888)
            for (x in 0 until tam) {
                for (y in 0 until tam) {
                    // A set matrix cell is a dark module and is painted black; every other pixel
                    // is painted white.
                    bitmap.setPixel(x, y, if (matriz[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            bitmap
        } catch (e: Exception) {
            Log.e(etiqueta, "No se pudo generar el QR: ${e.message}")
            // A null result makes sello leave out the image instead of failing the ticket.
            null
        }
    }
}
