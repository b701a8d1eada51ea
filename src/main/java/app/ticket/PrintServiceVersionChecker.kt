package app.ticket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PrintServiceVersionChecker {


    /**
     * checkVersion stays on the caller's dispatcher; only notifyResult switches to Main.
     */
    private suspend fun executeCheck() {
        val isNewer = checkVersion()
        withContext(Dispatchers.Main) { notifyResult(isNewer) }
    }
}
