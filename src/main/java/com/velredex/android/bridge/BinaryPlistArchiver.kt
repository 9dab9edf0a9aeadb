/*
 * Builds NSKeyedArchiver-style binary plists. archive starts a $objects list with the $null marker
 * in slot 0. add appends each value and returns a PlistUid naming its slot. toPlist then turns the
 * assembled maps, lists and uids into dd-plist objects for BinaryPropertyListWriter. Strings,
 * Doubles and Ints are stored as they are, and each map becomes an entry that points to its keys,
 * values and class descriptor by uid.
 */
package com.velredex.android.bridge

import com.dd.plist.BinaryPropertyListWriter
import com.dd.plist.NSArray
import com.dd.plist.NSDictionary
import com.dd.plist.NSObject
import com.dd.plist.UID
import java.math.BigInteger

/**
 * NSKeyedArchiver in a binary plist (bplist00), as DTX carries selectors and arguments. Strings
 * and numbers are stored in place; a map becomes an NSDictionary object whose keys and values are
 * references into $objects.
 */
object BinaryPlistArchiver {
    /**
     * Appended as a new $objects entry after every map, so each dictionary gets its own class
     * slot.
     */
    private val DICTIONARY_CLASS = mapOf(
        "\$classname" to "NSDictionary",
        "\$classes" to listOf("NSDictionary", "NSObject"),
    )

    fun archive(value: Any): ByteArray {
        val objects = mutableListOf<Any>("\$null")
        val root = add(value, objects)
        val archive = mapOf(
            "\$version" to 100_000,
            "\$archiver" to "NSKeyedArchiver",
            "\$top" to mapOf("root" to root),
            "\$objects" to objects,
        )
        return BinaryPropertyListWriter.writeToArray(toPlist(archive))
    }

    private fun add(value: Any, objects: MutableList<Any>): PlistUid {
        // The uid is the slot about to be filled, and a map's entry is appended before its
        // children: archiving mapOf("a" to 1) puts the entry at 1, "a" at 2, 1 at 3 and the class
        // at 4.
        val uid = PlistUid(objects.size)
        when (value) {
            is String, is Double, is Int -> objects += value
            is Map<*, *> -> {
                val entry = mutableMapOf<String, Any>()
                objects += entry
                entry["NS.keys"] = value.keys.map { add(requireNotNull(it), objects) }
                entry["NS.objects"] = value.values.map { add(requireNotNull(it), objects) }
                entry["\$class"] = PlistUid(objects.size).also { objects += DICTIONARY_CLASS }
            }
            else -> throw IllegalArgumentException("Cannot archive ${value.javaClass.name}.")
        }
        return uid
    }

    private fun toPlist(value: Any): NSObject = when (value) {
        is PlistUid -> UID("uid", BigInteger.valueOf(value.value.toLong()))
        is Map<*, *> -> NSDictionary().also { dictionary ->
            value.forEach { (key, item) -> dictionary[key.toString()] = toPlist(requireNotNull(item)) }
        }
        is List<*> -> NSArray(*value.map { toPlist(requireNotNull(it)) }.toTypedArray())
        else -> NSObject.fromJavaObject(value)
    }
}
