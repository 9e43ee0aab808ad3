package com.brilevio.alkeapps.ui

sealed interface CatalogStatus {
    /**
     * Set again at the start of every refresh.
     */
    data object Checking : CatalogStatus

    /** Number of entries in the fetched catalog. */
    data class Live(val count: Int) : CatalogStatus

    /**
     * Holds the exception message, or "No connection" when it has none.
     */
    data class Offline(val reason: String) : CatalogStatus
}
