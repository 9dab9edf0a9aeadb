/*
 * Parses a device's RSA public key from PEM or DER input and creates fresh RSA key pairs for a
 * root and a host. It issues three certificates, each signed with the root private key: a
 * self-signed CA root, a host certificate and a device certificate. The certificate objects and
 * their PEM bytes are returned together in a PairingMaterial. Every certificate has an empty
 * subject and issuer, serial 1, and a validity that starts one minute in the past and lasts 3650
 * days.
 */
package com.velredex.android.bridge

import java.io.StringReader
import java.io.StringWriter
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.cert.X509Certificate
import java.security.spec.RSAPublicKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlin.text.Charsets
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.pkcs.RSAPublicKey
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

object PairingCertFactory {
    /**
     * Years are turned into days at 365 each, so leap days are not counted: 10 gives 3650 days.
     */
    private const val VALIDITY_YEARS = 10L
    /**
     * An empty DER sequence gives a name with no attributes; every certificate uses it as both
     * subject and issuer.
     */
    private val emptyName = X500Name.getInstance(DERSequence())
    /**
     * Created on first signing and passed to the signer and the converter directly, so it is never
     * registered as a global security provider.
     */
    private val bundledBcProvider by lazy { BouncyCastleProvider() }

    /**
     * The device key is parsed first, so malformed input throws before any key pair is generated.
     */
    fun create(devicePublicKeyBytes: ByteArray): PairingMaterial {
        val devicePublicKey = parseDevicePublicKey(devicePublicKeyBytes)
        val rootKeys = generateRsaKeyPair()
        val hostKeys = generateRsaKeyPair()

        // The root signs its own public key and is the only CA; it gets no key usage extension.
        val rootCert = buildCertificate(
            subject = emptyName,
            issuer = emptyName,
            publicKey = rootKeys.public,
            signingKey = rootKeys.private,
            isCa = true,
            addSubjectKeyIdentifier = false,
        )
        val hostCert = buildCertificate(
            subject = emptyName,
            issuer = emptyName,
            publicKey = hostKeys.public,
            signingKey = rootKeys.private,
            isCa = false,
            addSubjectKeyIdentifier = false,
        )
        // Only the device certificate gets a subject key identifier, computed from the device's
        // key.
        val deviceCert = buildCertificate(
            subject = emptyName,
            issuer = emptyName,
            publicKey = devicePublicKey,
            signingKey = rootKeys.private,
            isCa = false,
            addSubjectKeyIdentifier = true,
        )

        // PEM text is UTF-8 encoded, and the root private key is exported alongside the
        // certificates.
        return PairingMaterial(
            hostCertificate = hostCert,
            hostPrivateKey = hostKeys.private,
            rootCertificate = rootCert,
            hostCertificatePem = toPem(hostCert).toByteArray(Charsets.UTF_8),
            hostPrivateKeyPem = toPem(hostKeys.private).toByteArray(Charsets.UTF_8),
            deviceCertificatePem = toPem(deviceCert).toByteArray(Charsets.UTF_8),
            rootCertificatePem = toPem(rootCert).toByteArray(Charsets.UTF_8),
            rootPrivateKeyPem = toPem(rootKeys.private).toByteArray(Charsets.UTF_8),
        )
    }

    /**
     * Each call makes a new 2048-bit pair from the default RSA provider, so no key is reused
     * between calls.
     */
    private fun generateRsaKeyPair(): KeyPair {
        val generator = KeyPairGenerator.getInstance("RSA")
        generator.initialize(2048)
        return generator.generateKeyPair()
    }

    private fun parseDevicePublicKey(bytes: ByteArray): PublicKey {
        val pem = bytes.toString(Charsets.UTF_8)
        // Input whose UTF-8 text contains "BEGIN" is treated as PEM, and anything else as DER.
        if ("BEGIN" in pem) {
            // Only the first PEM object is read; an empty stream yields null, which hits the else
            // branch and throws.
            PEMParser(StringReader(pem)).use { parser ->
                return when (val obj = parser.readObject()) {
                    is SubjectPublicKeyInfo -> publicKeyFromSubjectPublicKeyInfo(obj)
                    is RSAPublicKey -> KeyFactory.getInstance("RSA")
                        .generatePublic(RSAPublicKeySpec(obj.modulus, obj.publicExponent))
                    else -> throw IllegalArgumentException("Unsupported DevicePublicKey PEM type: ${obj?.javaClass?.name}")
                }
            }
        }

        // DER input: try SubjectPublicKeyInfo first, then a bare PKCS#1 RSA public key.
        return runCatching {
            // X509EncodedKeySpec expects a DER SubjectPublicKeyInfo; any failure falls through to
            // the PKCS#1 parse below.
            KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(bytes))
        }.getOrElse {
            // If this parse also fails, the exception propagates out of create.
            val rsaPublicKey = RSAPublicKey.getInstance(ASN1Primitive.fromByteArray(bytes))
            KeyFactory.getInstance("RSA")
                .generatePublic(RSAPublicKeySpec(rsaPublicKey.modulus, rsaPublicKey.publicExponent))
        }
    }

    /**
     * The info is re-encoded to DER and given to an RSA key factory, so a non-RSA key fails here.
     */
    private fun publicKeyFromSubjectPublicKeyInfo(info: SubjectPublicKeyInfo): PublicKey =
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(info.encoded))

    private fun buildCertificate(
        subject: X500Name,
        issuer: X500Name,
        publicKey: PublicKey,
        signingKey: PrivateKey,
        isCa: Boolean,
        addSubjectKeyIdentifier: Boolean,
    ): X509Certificate {
        val now = System.currentTimeMillis()
        // Starting 60 000 ms before now lets a verifier whose clock runs up to a minute behind
        // accept the certificate.
        val notBefore = Date(now - 60_000)
        val notAfter = Date(now + TimeUnit.DAYS.toMillis(VALIDITY_YEARS * 365))
        val serial = BigInteger.ONE
        // Basic constraints are marked critical, with the CA flag taken from isCa.
        val builder = JcaX509v3CertificateBuilder(
            issuer,
            serial,
            notBefore,
            notAfter,
            subject,
            publicKey,
        ).addExtension(Extension.basicConstraints, true, BasicConstraints(isCa))

        // Non-CA certificates get a critical key usage extension that allows digital signatures
        // and key encipherment.
        if (!isCa) {
            builder.addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.digitalSignature or KeyUsage.keyEncipherment))
        }

        if (addSubjectKeyIdentifier) {
            val extensionUtils = JcaX509ExtensionUtils()
            builder.addExtension(Extension.subjectKeyIdentifier, false, extensionUtils.createSubjectKeyIdentifier(publicKey))
        }

        // SHA256withRSA requires an RSA signing key, which the root key always is.
        val signer = JcaContentSignerBuilder("SHA256withRSA")
            .setProvider(bundledBcProvider)
            .build(signingKey)

        return JcaX509CertificateConverter()
            .setProvider(bundledBcProvider)
            .getCertificate(builder.build(signer))
    }

    private fun toPem(obj: Any): String {
        val writer = StringWriter()
        // The PEM writer is closed before the text is read, so any buffered output reaches the
        // StringWriter first.
        JcaPEMWriter(writer).use { it.writeObject(obj) }
        return writer.toString()
    }
}
