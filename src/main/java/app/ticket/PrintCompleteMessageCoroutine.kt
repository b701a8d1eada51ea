/*
 * Shows the completion string as the print task's progress message.
 */
package app.ticket

import es.brasalor.mobile.R

private fun TicketFormatter.PrintTask.printCompleteMessage(){
    val message = activity.getString(R.string.dialog_imprimir_bluetooth_complete_msg)
    this.updateProgress(message)
}
