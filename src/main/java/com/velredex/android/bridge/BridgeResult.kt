package com.velredex.android.bridge

/**
 * What every DeviceBridge call hands back to MainActivity; detail carries what was seen on the way.
 */
data class BridgeResult(
    val ok: Boolean,
    val code: String,
    val message: String,
    val detail: String? = null,
) {
    companion object {
        fun success(code: String, message: String, detail: String? = null) = BridgeResult(true, code, message, detail)

        fun failure(code: String, message: String, detail: String? = null) = BridgeResult(false, code, message, detail)
    }
}
