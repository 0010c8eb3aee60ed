// Stand-in for the user's backup server: the real one is the user's HTTPS endpoint in front of
// their object storage and can't be had here. For the tests, this serves HTTPS on localhost
// (okhttp's MockWebServer does the HTTP and TLS work, with a certificate made at start):
// GET /health answers 200; POST /messages with the right bearer token stores the JSON it received
// as a file under a new object key in `storage` (numbered in the order received) and answers {"objectKey": key}, a wrong token
// gets 401; anything else is 404. Tests trust its certificate through `trustIt()`.
package com.taldavel.smsgateway.stubs

import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.io.Closeable
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection

class BackupServerStandIn(private val bearerToken: String, val storage: File) : Closeable {
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    private val server = MockWebServer()
    private val stored = AtomicInteger()

    init {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start()
    }

    val url: String get() = "https://localhost:${server.port}"
    val requestCount: Int get() = server.requestCount

    /** Makes this JVM's HttpsURLConnection trust the stand-in's certificate. */
    fun trustIt() {
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory(),
        )
    }

    private fun answer(request: RecordedRequest): MockResponse = when {
        request.method == "GET" && request.url.encodedPath == "/health" -> MockResponse(200, body = """{"status":"ok"}""")
        request.method == "POST" && request.url.encodedPath == "/messages" -> store(request)
        else -> MockResponse(404, body = """{"error":"not found"}""")
    }

    private fun store(request: RecordedRequest): MockResponse {
        if (request.headers["Authorization"] != "Bearer $bearerToken") return MockResponse(401, body = """{"error":"unauthorized"}""")
        val objectKey = "messages/${stored.incrementAndGet()}-${UUID.randomUUID()}.json"
        File(storage, objectKey).apply { parentFile.mkdirs() }.writeBytes(request.body?.toByteArray() ?: ByteArray(0))
        return MockResponse(200, body = """{"objectKey":"$objectKey"}""")
    }

    /** The stored objects by key. */
    fun objects(): Map<String, String> = storage.walk().filter { it.isFile }
        .associate { it.relativeTo(storage).invariantSeparatorsPath to it.readText() }

    override fun close() = server.close()
}
