/*
 * Checks the device-key module end to end against the AndroidKeyStoreStandIn provider. A
 * registration must give a dk_ key id, a two-certificate chain and a 43-character challenge. A
 * signature over a UTF-8 string must verify with the registered public key, and a later
 * registration must keep the same key. The provider is added inside one test and removed after
 * every test, so the other test runs without it and expects both calls to reject.
 */
package com.talvotro.devicekey

import org.robolectric.RuntimeEnvironment
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.ReadableMap
import keystore.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import reacthost.HostPromise
import java.security.KeyFactory
import java.security.Security
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class DeviceKeyModuleTest {
  /**
   * JUnit makes a new instance for each test, so each test gets its own module on a plain
   * BridgeReactContext.
   */
  private val module = DeviceKeyPackage()
    .createNativeModules(BridgeReactContext(RuntimeEnvironment.getApplication()))
    .single() as DeviceKeyModule

  @After
  fun removeSecureHardware() {
    // This runs even when a test fails, so the provider never stays installed into the next test;
    // removing a provider that is absent does nothing.
    Security.removeProvider("AndroidKeyStore")
  }

  @Test
  fun registersOnceAndSignsWithTheRegisteredKey() {
    Security.addProvider(AndroidKeyStoreStandIn())
    val registration = HostPromise().also(module::getRegistration).value as ReadableMap
    val keyId = registration.getString("key_id")!!
    assertTrue(keyId, keyId.matches(Regex("dk_[0-9a-f]{16}")))
    assertEquals("trusted_environment", registration.getString("security_level"))
    assertEquals(2, registration.getArray("certificate_chain")!!.size())
    // 43 unpadded base64url characters hold 32 bytes: 43 × 6 = 258 bits cover 32 × 8 = 256.
    assertTrue(registration.getString("attestation_challenge")!!.matches(Regex("[A-Za-z0-9_-]{43}")))

    // The ü makes the UTF-8 encoding matter: the verifier hashes UTF-8 bytes, so a module that
    // signed another charset would fail verification.
    val canonical = "capture|2026-12-15T04:48:00Z|über"
    val signed = HostPromise().also { module.sign(canonical, it) }.value as ReadableMap
    assertEquals(keyId, signed.getString("keyId"))
    val publicKey = KeyFactory.getInstance("EC")
      .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(registration.getString("public_key_spki"))))
    val verifier = Signature.getInstance("SHA256withECDSA").apply {
      initVerify(publicKey)
      update(canonical.toByteArray(Charsets.UTF_8))
    }
    assertTrue(verifier.verify(Base64.getUrlDecoder().decode(signed.getString("signature"))))

    // The same key id on a second call shows that registration reuses the stored key instead of
    // making a new one.
    val again = HostPromise().also(module::getRegistration).value as ReadableMap
    assertEquals(keyId, again.getString("key_id"))
  }

  @Test
  fun rejectsWithoutSecureHardware() {
    assertEquals("hardware_key_unavailable", HostPromise().also(module::getRegistration).code)
    assertEquals("hardware_sign_failed", HostPromise().also { module.sign("x", it) }.code)
  }
}
