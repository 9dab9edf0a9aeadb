package com.velredex.android.bridge

/**
 * Gives a UID its own type, distinct from a plain Int.
 */
private data class PlistUid(val value: Int)
