/*
 * Plain record of one USB interface and its endpoints, kept in index order.
 */
package com.velredex.android.bridge

data class UsbInterfaceInfo(
    val id: Int,
    val interfaceClass: Int,
    val interfaceSubclass: Int,
    val interfaceProtocol: Int,
    val endpoints: List<UsbEndpointInfo>,
)
