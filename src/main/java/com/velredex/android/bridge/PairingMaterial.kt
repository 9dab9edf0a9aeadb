/*
 * Holds a pairing's host and root certificates and host key, plus PEM bytes that also include the
 * device certificate and root private key.
 */
package com.velredex.android.bridge

import java.security.PrivateKey
import java.security.cert.X509Certificate

data class PairingMaterial(
    val hostCertificate: X509Certificate,
    val hostPrivateKey: PrivateKey,
    val rootCertificate: X509Certificate,
    val hostCertificatePem: ByteArray,
    val hostPrivateKeyPem: ByteArray,
    val deviceCertificatePem: ByteArray,
    val rootCertificatePem: ByteArray,
    val rootPrivateKeyPem: ByteArray,
)
