/*
 * Passes a print result straight to the print task's notifyResult.
 */
package app.ticket

private fun TicketFormatter.PrintTask.printTaskResult(result:Boolean){
    this.notifyResult(result)
}
