/*
 * Plain record of one USB endpoint, with direction and type held as readable labels.
 */
package com.velredex.android.bridge

data class UsbEndpointInfo(
    val address: Int,
    val direction: String,
    val type: String,
    val maxPacketSize: Int,
)
