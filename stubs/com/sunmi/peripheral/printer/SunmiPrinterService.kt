// Stand-in del servicio de impresión del equipo Sunmi (no lo sirve ningún registro): en vez de
// imprimir, pone en un papel, en orden, lo que recibe.
package com.sunmi.peripheral.printer

import android.graphics.Bitmap

class SunmiPrinterService {

    /** Una cosa impresa: texto (con la alineación y el tamaño en vigor), avance, imagen o corte. */
    data class Impreso(
        val tipo: String,
        val texto: String = "",
        val alineacion: Int = 0,
        val tamano: Float = 0f,
        val imagen: Bitmap? = null,
    )

    val papel = mutableListOf<Impreso>()

    private var alineacion = 0
    private var tamano = 24f

    fun printerInit(callback: Any?) {
        alineacion = 0
        tamano = 24f
    }

    fun setAlignment(alignment: Int, callback: Any?) {
        alineacion = alignment
    }

    fun setFontSize(fontsize: Float, callback: Any?) {
        tamano = fontsize
    }

    fun printTextWithFont(text: String, typeface: String?, fontsize: Float, callback: Any?) {
        papel.add(Impreso("texto", text, alineacion, fontsize))
    }

    fun lineWrap(n: Int, callback: Any?) {
        papel.add(Impreso("avance", "\n".repeat(n), alineacion, tamano))
    }

    fun printBitmap(bitmap: Bitmap, callback: Any?) {
        papel.add(Impreso("imagen", "[imagen ${bitmap.width}x${bitmap.height}]\n", alineacion, tamano, bitmap))
    }

    fun cutPaper(callback: Any?) {
        papel.add(Impreso("corte", "---- corte ----\n"))
    }

    /** El papel como texto: cada renglón centrado (1) o a la derecha (2) en 32 columnas. */
    fun leer(): String = papel.joinToString("") { p ->
        p.texto.split("\n").joinToString("\n") { r ->
            when (p.alineacion) {
                1 -> " ".repeat(maxOf(0, (32 - r.length) / 2)) + r
                2 -> r.padStart(32)
                else -> r
            }.let { if (r.isEmpty()) "" else it }
        }
    }
}
