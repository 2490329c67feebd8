/*
 * Turns public-key and signature bytes into strings: a "dk_" key ID built from the first eight
 * SHA-256 digest bytes as sixteen lowercase hex characters, plus padded standard Base64 and
 * unpadded URL-safe Base64.
 */
package com.talvotro.devicekey

import java.security.MessageDigest
import java.util.Base64

internal object DeviceKeyEncoding {
  fun keyId(publicKeySpki: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(publicKeySpki)
    return "dk_" + digest.take(8).joinToString(separator = "") { byte ->
      "%02x".format(byte.toInt() and 0xff)
    }
  }

  fun base64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

  fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
