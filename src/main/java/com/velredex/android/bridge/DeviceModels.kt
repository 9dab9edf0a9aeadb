/*
 * Uppercase hex padded to four digits, e.g. 255 gives "0x00FF".
 */
package com.velredex.android.bridge

fun Int.toHex4(): String = "0x" + toString(16).uppercase().padStart(4, '0')
