// Stand-in for the phone's secure hardware (a device): a JCA provider named "AndroidKeyStore", as a phone
// without StrongBox has it. Keys are EC key pairs kept in memory, reported as inside secure hardware at the
// trusted-environment level; a StrongBox request fails with StrongBoxUnavailableException. Each key gets a
// two-certificate chain: a leaf for the key carrying the attestation challenge in the key-attestation
// extension, signed by a stand-in attestation root, whose self-signed certificate comes second.
// Installing it is the phone's part: Security.addProvider(AndroidKeyStoreStandIn()).
package keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1Enumerated
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "Stand-in for a phone's secure hardware") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyPairGenerator.EC", Generator::class.java.name)
    put("KeyFactory.EC", Factory::class.java.name)
  }

  private class Entry(val key: PrivateKey, val chain: Array<Certificate>)

  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
    override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.chain?.first()
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.chain?.clone()
    override fun engineDeleteEntry(alias: String) {
      entries.remove(alias)
    }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
    override fun engineSize() = entries.size
    override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    /**
     * No creation date is kept, so this gives null, unlike Android's keystore, which returns when
     * the key entry was made.
     */
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? =
      entries.entries.firstOrNull { it.value.chain.first() == cert }?.key
    /**
     * Importing a key throws here, unlike Android's keystore, which accepts imported key entries.
     */
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
      throw UnsupportedOperationException("Keys are made by the KeyPairGenerator")
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
      throw UnsupportedOperationException("Keys are made by the KeyPairGenerator")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
      throw UnsupportedOperationException("Keys are made by the KeyPairGenerator")
    override fun engineStore(stream: OutputStream?, password: CharArray?) =
      throw UnsupportedOperationException("Secure hardware keys are not exported")
  }

  class Generator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(keysize: Int, random: SecureRandom?) =
      throw UnsupportedOperationException("Initialise with a KeyGenParameterSpec")

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
    }

    override fun generateKeyPair(): KeyPair {
      val spec = checkNotNull(spec) { "Not initialised" }
      if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException("This device has no StrongBox")
      // An ordinary software EC pair, so the private key's material can be read, unlike Android
      // keystore keys, whose getEncoded gives null.
      val pair = KeyPairGenerator.getInstance("EC").apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
      // The key description of Android key attestation, in its plainest form: versions, security levels,
      // the challenge, an empty unique id and empty authorisation lists.
      val description = DERSequence(ASN1EncodableVector().apply {
        add(ASN1Integer(3))
        add(ASN1Enumerated(1))
        add(ASN1Integer(4))
        add(ASN1Enumerated(1))
        add(DEROctetString(spec.attestationChallenge ?: ByteArray(0)))
        add(DEROctetString(ByteArray(0)))
        add(DERSequence())
        add(DERSequence())
      })
      val leaf = certificate(ROOT_NAME, X500Name("CN=Android Keystore Key"), pair.public, root.private) {
        addExtension(ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17"), false, description)
      }
      entries[spec.keystoreAlias] = Entry(pair.private, arrayOf(leaf, rootCertificate))
      return pair
    }
  }

  class Factory : KeyFactorySpi() {
    @Suppress("UNCHECKED_CAST")
    override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
      require(keySpec == KeyInfo::class.java) { "Only KeyInfo is given" }
      val alias = entries.entries.first { it.value.key == key }.key
      // Every key reports this same fixed KeyInfo (256 bits, sign only, SHA-256, trusted
      // environment) whatever spec made it, unlike Android, which reports each key's own
      // properties.
      return KeyInfo(
        alias, true, KeyProperties.ORIGIN_GENERATED, 256, null, null, null, KeyProperties.PURPOSE_SIGN,
        arrayOf(), arrayOf(), arrayOf(KeyProperties.DIGEST_SHA256), arrayOf(), false, 0, 0, false, false, false,
        false, false, false, KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT, KeyProperties.UNRESTRICTED_USAGE_COUNT,
      ) as T
    }

    override fun engineGeneratePublic(keySpec: KeySpec): PublicKey = throw UnsupportedOperationException()
    override fun engineGeneratePrivate(keySpec: KeySpec): PrivateKey = throw UnsupportedOperationException()
    override fun engineTranslateKey(key: Key): Key = throw UnsupportedOperationException()
  }

  companion object {
    private val entries = java.util.concurrent.ConcurrentHashMap<String, Entry>()
    private val ROOT_NAME = X500Name("CN=Stand-in Attestation Root")
    private val root = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    private val rootCertificate = certificate(ROOT_NAME, ROOT_NAME, root.public, root.private) {}

    private fun certificate(
      issuer: X500Name,
      subject: X500Name,
      key: PublicKey,
      signer: PrivateKey,
      extend: JcaX509v3CertificateBuilder.() -> Unit,
    ): X509Certificate {
      val now = System.currentTimeMillis()
      val builder = JcaX509v3CertificateBuilder(
        issuer, BigInteger.valueOf(now), Date(now - 60_000), Date(now + 3_650L * 86_400_000), subject, key,
      ).apply(extend)
      return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(signer)))
    }
  }
}
