// Stand-in del servicio de impresión del equipo Sunmi (no lo sirve ningún registro): conecta con
// una impresora de mentira que guarda en su papel todo lo que recibe.
package com.sunmi.peripheral.printer

import android.content.Context
import android.os.Handler
import android.os.Looper

class InnerPrinterManager private constructor() {

    private var callback: InnerPrinterCallback? = null

    /** La impresora de la última conexión; su papel guarda lo impreso. */
    var servicio: SunmiPrinterService? = null
        private set

    /** Si hay alguien conectado al servicio. */
    val conectado: Boolean get() = callback != null

    /** Como en el equipo, la conexión llega después, por el hilo principal. */
    fun bindService(context: Context, callback: InnerPrinterCallback): Boolean {
        this.callback = callback
        val impresora = SunmiPrinterService().also { servicio = it }
        Handler(Looper.getMainLooper()).post {
            if (this.callback === callback) callback.onConnected(impresora)
        }
        return true
    }

    /** Suelta la conexión hecha con ese callback; con otro, o sin él, no suelta nada. */
    fun unBindService(context: Context, callback: InnerPrinterCallback?) {
        if (callback === this.callback) this.callback = null
    }

    /** Hace caer el servicio, como puede pasar en el equipo: avisa onDisconnected(). */
    fun caerServicio() {
        val conexion = callback ?: return
        callback = null
        conexion.onDisconnected()
    }

    companion object {
        private val instancia = InnerPrinterManager()

        @JvmStatic
        fun getInstance(): InnerPrinterManager = instancia
    }
}
