package dev.valbero.friday

import java.security.MessageDigest
import kotlin.text.HexFormat
import kotlin.text.toHexString

/**
 * A new MessageDigest instance on each read, as one instance is not thread-safe.
 */
private val md5Digest get() = MessageDigest.getInstance("MD5")

/**
 * Uppercase hex MD5 of the bytes, 32 characters long, used as migration checksums.
 */
val ByteArray.md5
    get() = md5Digest.digest(this).toHexString(HexFormat.UpperCase)
