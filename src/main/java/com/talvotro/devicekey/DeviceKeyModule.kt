/*
 * Exposes a React Native module that keeps one EC P-256 signing key in the Android keystore and
 * returns either its attestation registration or a signature over a given string. Both bridge
 * methods hold one lock, open the keystore and call ensureKey before reading the key. If the key
 * or its stored challenge is missing, ensureKey creates a fresh key with a new random attestation
 * challenge and saves that challenge to private preferences. Each path then refuses keys not
 * reported as hardware-backed, and any exception becomes a fixed promise rejection.
 */
package com.talvotro.devicekey

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import java.security.Key
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec

@ReactModule(name = DeviceKeyModule.NAME)
class DeviceKeyModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  companion object {
    const val NAME = "TalvoTroDeviceKey"
    private const val KEY_ALIAS = "talvotro_capture_signing_v2"
    private const val CHALLENGE_KEY = "attestation_challenge_v2"
  }

  /**
   * Shared by both bridge methods so that the key deletion, key generation and challenge write in
   * ensureKey cannot interleave between concurrent calls.
   */
  private val lock = Any()
  /**
   * Stores the base64url attestation challenge that ensureKey writes after each key generation;
   * opened on first access.
   */
  private val preferences: SharedPreferences by lazy {
    context.getSharedPreferences("talvotro_device_key", Context.MODE_PRIVATE)
  }

  override fun getName(): String = NAME

  @ReactMethod
  fun getRegistration(promise: Promise) {
    try {
      val result = synchronized(lock) { registration() }
      promise.resolve(result)
    } catch (_: Exception) {
      promise.reject("hardware_key_unavailable", "This device could not create a hardware-backed capture key.")
    }
  }

  @ReactMethod
  fun sign(canonical: String, promise: Promise) {
    try {
      val result = synchronized(lock) {
        val keyStore = keyStore()
        ensureKey(keyStore)
        val privateKey = keyStore.getKey(KEY_ALIAS, null)
          ?: error("Capture key is unavailable")
        requireHardwareBacked(privateKey)
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(privateKey as PrivateKey)
        // The string is signed as UTF-8 bytes; sign() below yields the encoded ECDSA signature,
        // returned as unpadded base64url.
        signature.update(canonical.toByteArray(Charsets.UTF_8))
        val certificate = keyStore.getCertificate(KEY_ALIAS) ?: error("Capture certificate is unavailable")
        Arguments.createMap().apply {
          // Hashes the leaf certificate's public key, the same bytes registration hashes for
          // key_id, so both methods report the same ID for one key.
          putString("keyId", DeviceKeyEncoding.keyId(certificate.publicKey.encoded))
          putString("signature", DeviceKeyEncoding.base64Url(signature.sign()))
        }
      }
      promise.resolve(result)
    } catch (_: Exception) {
      promise.reject("hardware_sign_failed", "The hardware-backed capture signature failed.")
    }
  }

  private fun registration(): WritableMap {
    val keyStore = keyStore()
    ensureKey(keyStore)
    val privateKey = keyStore.getKey(KEY_ALIAS, null)
      ?: error("Capture key is unavailable")
    val securityLevel = requireHardwareBacked(privateKey)
    val chain = keyStore.getCertificateChain(KEY_ALIAS) ?: error("Capture certificate chain is unavailable")
    // Needs the leaf certificate plus at least one attestation certificate above it.
    require(chain.size >= 2) { "Hardware attestation certificate chain is incomplete" }
    // ensureKey has just written this value with commit, so it is normally present here.
    val challenge = preferences.getString(CHALLENGE_KEY, null) ?: error("Capture-key challenge is unavailable")
    // The leaf certificate's public key encoding is the SubjectPublicKeyInfo DER, sent both as raw
    // Base64 and hashed into key_id.
    val publicKey = chain.first().publicKey.encoded
    return Arguments.createMap().apply {
      putString("key_id", DeviceKeyEncoding.keyId(publicKey))
      putString("public_key_spki", DeviceKeyEncoding.base64(publicKey))
      putString("attestation_challenge", challenge)
      putString("security_level", securityLevel)
      putArray("certificate_chain", Arguments.createArray().apply {
        // Certificates keep the keystore's leaf-first order, each as standard padded Base64 of its
        // DER encoding.
        chain.forEach { pushString(DeviceKeyEncoding.base64(it.encoded)) }
      })
    }
  }

  /**
   * The Android keystore must be loaded with a null parameter before any alias lookup.
   */
  private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

  private fun ensureKey(keyStore: KeyStore) {
    val challenge = preferences.getString(CHALLENGE_KEY, null)
    // A key is kept only together with its challenge; a key without a stored challenge is deleted
    // and regenerated, because registration could not report the challenge it was attested with.
    if (keyStore.containsAlias(KEY_ALIAS) && challenge != null) return
    if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS)
    // These 32 random bytes become the attestation challenge embedded in the key's certificate,
    // and later the stored base64url string.
    val random = ByteArray(32).also { SecureRandom().nextBytes(it) }
    // Prefer a StrongBox key; fall back to the regular secure hardware if that fails.
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        generateKey(random, strongBoxRequired = true)
      } else {
        // Throwing sends devices below API 28 straight into the fallback branch.
        error("StrongBox unavailable before Pie")
      }
    } catch (_: Exception) {
      // Removes any entry a failed StrongBox attempt may have left before retrying with the same
      // challenge.
      if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS)
      generateKey(random, strongBoxRequired = false)
    }
    // Written only after a key exists, so a failed generation leaves no challenge and the next
    // call starts over.
    preferences.edit().putString(CHALLENGE_KEY, DeviceKeyEncoding.base64Url(random)).commit()
  }

  /**
   * Generates a signing-only P-256 key with SHA-256 digests that needs no user authentication, so
   * signing never prompts for unlock.
   */
  private fun generateKey(challenge: ByteArray, strongBoxRequired: Boolean) {
    val specBuilder = KeyGenParameterSpec.Builder(
      KEY_ALIAS,
      KeyProperties.PURPOSE_SIGN,
    )
      .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
      .setDigests(KeyProperties.DIGEST_SHA256)
      .setAttestationChallenge(challenge)
      .setUserAuthenticationRequired(false)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && strongBoxRequired) {
      specBuilder.setIsStrongBoxBacked(true)
    }
    val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
    generator.initialize(specBuilder.build())
    generator.generateKeyPair()
  }

  /**
   * Returns the level name or throws. From API 31, only StrongBox or trusted environment levels
   * pass. Earlier versions only expose isInsideSecureHardware, so a StrongBox key on API 30 is
   * reported as "trusted_environment".
   */
  private fun requireHardwareBacked(privateKey: Key): String {
    val keyInfo = KeyFactory.getInstance(privateKey.algorithm, "AndroidKeyStore")
      .getKeySpec(privateKey, KeyInfo::class.java)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      return when (keyInfo.securityLevel) {
        KeyProperties.SECURITY_LEVEL_STRONGBOX -> "strongbox"
        KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "trusted_environment"
        else -> error("Capture key is not hardware-backed")
      }
    }
    if (keyInfo.isInsideSecureHardware) return "trusted_environment"
    error("Capture key is not hardware-backed")
  }
}
