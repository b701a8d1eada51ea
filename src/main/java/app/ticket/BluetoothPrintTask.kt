package app.ticket

import imaging.ImageDevice
import imaging.ImageEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BluetoothPrintTask {


    /**
     * runPrintJob stays on the caller's dispatcher; only notifyResult switches to Main.
     */
    private suspend fun launch() {
        val printResult = runPrintJob()
        withContext(Dispatchers.Main) { notifyResult(printResult) }
    }




    private fun doInBackground2() {
        onStatusChanged(10)
    }


    private fun doInBackground3() {
        onStatusChanged(60)
    }


    private fun doInBackground4(imageDevice: Ref.ObjectRef<ImageDevice>) {
        // Reads element when this runs, so the listener attaches to the device held at that
        // moment.
        imageDevice.element.setStatusListener { event -> onPrinterStatus(event) }
    }


    private fun doInBackground5() {
        onStatusChanged(20)
    }


    private fun doInBackground6() {
        onStatusChanged(30)
    }


    private fun doInBackground7() {
        onStatusChanged(50)
    }


    private fun doInBackground8() {
        onStatusChanged(40)
    }


    private fun doInBackground9() {
        // Steps 3, 9 and 10 all report the same value, 60.
        onStatusChanged(60)
    }


    private fun doInBackground10() {
        onStatusChanged(60)
    }


    // Known status codes are passed on as they are; any other code is reported as 0.
    private fun onPrinterStatus(event: ImageEvent) {
        when (event.getValue()) {
            1 -> onStatusChanged(1)
            4 -> onStatusChanged(4)
            6 -> onStatusChanged(6)
            7 -> onStatusChanged(7)
            8 -> onStatusChanged(8)
            else -> onStatusChanged(0)
        }
    }
}
