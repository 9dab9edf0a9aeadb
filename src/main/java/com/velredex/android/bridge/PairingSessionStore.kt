/*
 * Process-wide holder of a fixed identifier, a derived host ID and a mutable, untyped pair record.
 */
package com.velredex.android.bridge

import java.util.Locale
import java.util.UUID
import kotlin.text.Charsets

object PairingSessionStore {
    const val systemBuid: String = "30142955-444094379208051516"
    /**
     * A name-based UUID, so the ID is the same on every run.
     */
    val hostId: String = UUID.nameUUIDFromBytes("QPin Android USB Host".toByteArray(Charsets.UTF_8))
        .toString()
        .uppercase(Locale.US)

    var pairRecord: Any? = null
}
