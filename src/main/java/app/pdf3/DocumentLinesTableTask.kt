package app.pdf3

import document.DocumentLine
import kotlinx.coroutines.CoroutineScope

// Refreshes the line list table once all lines have been added.
internal fun DocumentLinesTable.linesRefreshTask(): suspend CoroutineScope.() -> Unit = {
        refreshTable()
}

// Adds the line at the given position to the line list table.
internal fun DocumentLinesTable.lineAddTask(lines: List<DocumentLine>, index: Int): suspend CoroutineScope.() -> Unit = {
        addRow(lines[index])
}
