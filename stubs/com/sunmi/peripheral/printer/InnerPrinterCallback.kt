// Stand-in del servicio de impresión del equipo Sunmi (no lo sirve ningún registro): avisos de la
// conexión con la impresora.
package com.sunmi.peripheral.printer

abstract class InnerPrinterCallback {
    abstract fun onConnected(service: SunmiPrinterService)
    abstract fun onDisconnected()
}
