/*
 * Same shape as FullProbeResult but holds UsbMuxProbeResult values. Its factories mark the steps
 * that did not run as "native_core_pending" failures that name the stage that stopped them.
 */
package com.velredex.android.bridge

data class FullUsbMuxProbeResult(
    val step3: UsbMuxProbeResult,
    val step4: UsbMuxProbeResult,
    val step5: UsbMuxProbeResult,
) {
    companion object {
        fun stoppedAtStep3(step3: UsbMuxProbeResult) = FullUsbMuxProbeResult(
            step3 = step3,
            step4 = UsbMuxProbeResult.failure("native_core_pending", "RSD / TCP tunnel 未执行：iPhone Trust / lockdown 阶段未通过。"),
            step5 = UsbMuxProbeResult.failure("native_core_pending", "DVT LocationSimulation 未执行：iPhone Trust / lockdown 阶段未通过。"),
        )
        /**
         * Keeps the given steps 3 and 4 and marks only step 5 as not run.
         */
        fun stoppedAtStep4(step3: UsbMuxProbeResult, step4: UsbMuxProbeResult) = FullUsbMuxProbeResult(
            step3 = step3,
            step4 = step4,
            step5 = UsbMuxProbeResult.failure("native_core_pending", "DVT LocationSimulation 未执行：RSD / TCP tunnel 阶段未通过。"),
        )
    }
}
