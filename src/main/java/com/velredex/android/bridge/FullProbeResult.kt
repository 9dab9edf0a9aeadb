/*
 * Holds the outcomes of probe steps 3 to 5. The factories fill any step that never ran with a
 * "native_core_pending" failure, whose message names the earlier stage that did not pass.
 */
package com.velredex.android.bridge

data class FullProbeResult(
    val step3: BridgeResult,
    val step4: BridgeResult,
    val step5: BridgeResult,
) {
    companion object {
        fun stoppedAtStep3(step3: BridgeResult) = FullProbeResult(
            step3 = step3,
            step4 = BridgeResult.failure("native_core_pending", "RSD / TCP tunnel 未执行：iPhone Trust / lockdown 阶段未通过。"),
            step5 = BridgeResult.failure("native_core_pending", "DVT LocationSimulation 未执行：iPhone Trust / lockdown 阶段未通过。"),
        )
        /**
         * Used when step 3 passed but step 4 failed, so only step 5 is marked as not run.
         */
        fun stoppedAtStep4(step3: BridgeResult, step4: BridgeResult) = FullProbeResult(
            step3 = step3,
            step4 = step4,
            step5 = BridgeResult.failure("native_core_pending", "DVT LocationSimulation 未执行：RSD / TCP tunnel 阶段未通过。"),
        )
    }
}
