package com.velredex.android.bridge

/**
 * Wraps an integer in its own type, apart from plain Int values.
 */
data class PlistUid(val value: Int)
