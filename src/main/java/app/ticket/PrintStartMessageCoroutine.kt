/*
 * Shows the start-of-document string as the print task's progress message.
 */
package app.ticket

import es.brasalor.mobile.R

private fun TicketFormatter.PrintTask.printStartMessage(){
    val message = activity.getString(R.string.dialog_imprimir_bluetooth_startdoc_msg)
    this.updateProgress(message)
}
