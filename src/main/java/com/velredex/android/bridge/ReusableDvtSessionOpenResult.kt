/*
 * Carries the outcome of opening a reusable DVT location session, pairing an ok flag and optional
 * session with a UsbMuxProbeResult. success always sets ok true and attaches the session, while
 * failure sets ok false and leaves session null.
 */
package com.velredex.android.bridge

data class ReusableDvtSessionOpenResult(
    val ok: Boolean,
    val result: UsbMuxProbeResult,
    val session: ReusableDvtLocationSession? = null,
) {
    companion object {
        /**
         * Only detail comes from the caller; reason and summary are fixed values.
         */
        fun success(session: ReusableDvtLocationSession, detail: String): ReusableDvtSessionOpenResult {
            return ReusableDvtSessionOpenResult(
                ok = true,
                result = UsbMuxProbeResult.success(
                    reason = "reusable_dvt_session_ready",
                    summary = "可复用 DVT 定位会话已建立。",
                    detail = detail,
                ),
                session = session,
            )
        }

        fun failure(result: UsbMuxProbeResult): ReusableDvtSessionOpenResult {
            return ReusableDvtSessionOpenResult(ok = false, result = result)
        }
    }
}
