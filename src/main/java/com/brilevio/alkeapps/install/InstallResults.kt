/*
 * Carries install outcomes from the receiver to whatever collects results. With no replay, an
 * outcome posted while nobody collects is lost.
 */
package com.brilevio.alkeapps.install

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

object InstallResults {
    enum class Status { Success, Failure, PendingUser }

    data class Result(
        val sessionId: Int,
        val status: Status,
        val message: String = "",
    )

    private val _results = MutableSharedFlow<Result>(
        replay = 0,
        extraBufferCapacity = 8,
    )
    val results: SharedFlow<Result> = _results

    /** Called by [InstallResultReceiver] when the system reports an outcome. */
    fun post(sessionId: Int, status: Status, message: String = "") {
        // tryEmit never suspends. Once eight buffered results are waiting on a slow collector,
        // further ones are dropped.
        _results.tryEmit(Result(sessionId, status, message))
    }
}
