/*
 * Forwards location set and clear calls to a client until close, which runs the cleanup callback
 * once.
 */
package com.velredex.android.bridge

class ReusableDvtLocationSession(
    private val dvt: DvtLocationSimulationClient,
    val detail: String,
    private val cleanup: () -> Unit,
) : AutoCloseable {
    /**
     * Volatile, so a close on one thread is seen by set and clear on other threads.
     */
    @Volatile
    private var closed = false

    fun set(latitude: Double, longitude: Double) {
        check(!closed) { "Reusable DVT session is closed." }
        dvt.set(latitude, longitude)
    }

    fun clear() {
        check(!closed) { "Reusable DVT session is closed." }
        dvt.clear()
    }

    override fun close() {
        if (!closed) {
            closed = true
            cleanup()
        }
    }
}
