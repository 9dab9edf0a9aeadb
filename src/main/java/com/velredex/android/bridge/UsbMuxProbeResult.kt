package com.velredex.android.bridge

/**
 * One probe step's outcome. A success names its reason and summary; NativeDeviceBridge carries
 * them over as code and message.
 */
data class UsbMuxProbeResult(
    val ok: Boolean,
    val code: String,
    val message: String,
    val detail: String? = null,
) {
    companion object {
        fun success(reason: String, summary: String, detail: String? = null) = UsbMuxProbeResult(true, reason, summary, detail)

        fun failure(code: String, message: String, detail: String? = null) = UsbMuxProbeResult(false, code, message, detail)
    }
}
