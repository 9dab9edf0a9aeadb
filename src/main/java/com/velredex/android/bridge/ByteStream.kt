package com.velredex.android.bridge

import java.io.EOFException
import java.io.IOException
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLEngineResult
import javax.net.ssl.X509TrustManager

/**
 * A byte stream with read timeouts: a usbmux connection, or TLS on top of one. Bytes received
 * beyond what a read asks for stay buffered for the next read.
 */
internal abstract class ByteStream {
    private var pending = ByteArray(0)

    /**
     * Whatever arrives within timeoutMs, empty when nothing does. Throws once the peer has closed.
     */
    protected abstract fun receive(timeoutMs: Int): ByteArray

    abstract fun write(bytes: ByteArray)

    open fun close() {}

    /**
     * The first size bytes, left in the buffer, or null when they don't arrive within timeoutMs.
     */
    fun peek(size: Int, timeoutMs: Int): ByteArray? {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (pending.size < size) {
            val left = deadline - System.currentTimeMillis()
            if (left <= 0) return null
            pending += receive(left.toInt())
        }
        return pending.copyOf(size)
    }

    fun readExact(size: Int, timeoutMs: Int): ByteArray {
        val bytes = peek(size, timeoutMs)
            ?: throw IOException("Read timeout: expected $size bytes, got ${pending.size}.")
        pending = pending.copyOfRange(size, pending.size)
        return bytes
    }

    /**
     * Everything buffered, or else what arrives within timeoutMs.
     */
    fun readAvailable(timeoutMs: Int): ByteArray {
        val bytes = if (pending.isEmpty()) receive(timeoutMs) else pending
        pending = ByteArray(0)
        return bytes
    }
}

/**
 * TLS through an SSLEngine over another stream; the handshake runs when it is built. Either side
 * may use it: the host as client, the device as server.
 */
internal class TlsByteStream(
    private val inner: ByteStream,
    private val engine: SSLEngine,
) : ByteStream() {
    private var cipher = ByteArray(0)

    init {
        engine.beginHandshake()
        val deadline = System.currentTimeMillis() + HANDSHAKE_TIMEOUT_MS
        while (true) {
            when (engine.handshakeStatus) {
                SSLEngineResult.HandshakeStatus.NEED_WRAP -> wrap(ByteBuffer.allocate(0))
                SSLEngineResult.HandshakeStatus.NEED_TASK -> engine.delegatedTask?.run()
                SSLEngineResult.HandshakeStatus.NEED_UNWRAP,
                SSLEngineResult.HandshakeStatus.NEED_UNWRAP_AGAIN -> {
                    val left = deadline - System.currentTimeMillis()
                    if (left <= 0) throw IOException("TLS handshake timeout.")
                    unwrap(left.toInt())
                }
                else -> break
            }
        }
    }

    val peerCertificate: X509Certificate?
        get() = engine.session.peerCertificates.firstOrNull() as? X509Certificate

    @Synchronized
    override fun write(bytes: ByteArray) {
        val source = ByteBuffer.wrap(bytes)
        do wrap(source) while (source.hasRemaining())
    }

    override fun receive(timeoutMs: Int): ByteArray = unwrap(timeoutMs)

    override fun close() {
        runCatching { engine.closeOutbound() }
        inner.close()
    }

    private fun wrap(source: ByteBuffer) {
        val out = ByteBuffer.allocate(engine.session.packetBufferSize)
        val result = engine.wrap(source, out)
        if (result.status == SSLEngineResult.Status.CLOSED) throw EOFException("TLS closed.")
        if (out.position() > 0) inner.write(out.array().copyOf(out.position()))
    }

    /**
     * Feeds buffered records to the engine, reading more as it asks; returns any plaintext.
     */
    private fun unwrap(timeoutMs: Int): ByteArray {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val source = ByteBuffer.wrap(cipher)
            val out = ByteBuffer.allocate(engine.session.applicationBufferSize)
            val result = engine.unwrap(source, out)
            cipher = cipher.copyOfRange(source.position(), cipher.size)
            if (result.handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) engine.delegatedTask?.run()
            when (result.status) {
                SSLEngineResult.Status.CLOSED -> throw EOFException("TLS closed by peer.")
                SSLEngineResult.Status.BUFFER_UNDERFLOW -> {
                    val left = deadline - System.currentTimeMillis()
                    if (left <= 0) return ByteArray(0)
                    cipher += inner.readAvailable(left.toInt())
                }
                else -> return out.array().copyOf(out.position())
            }
        }
    }

    companion object {
        private const val HANDSHAKE_TIMEOUT_MS = 10_000L
    }
}

/**
 * Lockdown TLS is mutual: each side shows its own certificate, the host the pairing's host
 * certificate. Neither side checks the other's chain during the handshake: the certificates carry
 * empty names, and the pair record, not a CA list, says who may talk.
 */
internal fun tlsEngine(key: PrivateKey, certificate: X509Certificate, clientMode: Boolean): SSLEngine {
    val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
        load(null)
        setKeyEntry("pairing", key, CharArray(0), arrayOf(certificate))
    }
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        .apply { init(keyStore, CharArray(0)) }
        .keyManagers
    val acceptAll = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
    return SSLContext.getInstance("TLS").apply { init(keyManagers, arrayOf(acceptAll), null) }
        .createSSLEngine()
        .apply {
            useClientMode = clientMode
            if (!clientMode) needClientAuth = true
        }
}
