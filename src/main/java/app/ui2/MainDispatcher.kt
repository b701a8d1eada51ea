package app.ui2

import kotlinx.coroutines.MainCoroutineDispatcher
import td.n0_2

/**
 * Sealed, so every subclass must sit in this package and module.
 */
internal sealed class MainDispatcher : MainCoroutineDispatcher(), n0_2
