// STAND-IN for the app's two outside HTTPS services, which cannot be reached from this machine: the
// licence service (api.licencias-app.example) and the update manifest host (app-updates.example).
// JVM settings (-Djdk.net.hosts.file, -Djavax.net.ssl.trustStore, see pom.xml) point both names at
// 127.0.0.1:443 and trust target/tls/server.p12, made by tools/test-tls.sh. Tests and the runner start it.
package com.norvavia.rtveprep.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandInServer {
    /** The update manifest that [UpdateStandIn] serves; tests and the runner write it. */
    val manifest = File("target/stand-in/version.json").absoluteFile

    private var server: HttpsServer? = null

    /**
     * Serves both stand-ins on 127.0.0.1:443. A JVM binds the port once: a second start (from
     * another test sandbox) finds it taken and leaves the running server, which reads the same files.
     */
    @Synchronized
    fun start() {
        if (server != null) return
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File("target/tls/server.p12").inputStream().use { load(it, password) }
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        // A private Conscrypt provider: once Robolectric has put Conscrypt first, the JDK's own TLS
        // server fails for the rest of the JVM.
        val tls = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider()).apply { init(managers.keyManagers, null, null) }
        server = try {
            HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 16).apply {
                httpsConfigurator = HttpsConfigurator(tls)
                createContext("/rtve/activate", LicenceStandIn::handle)
                createContext("/apps/rtve-prep/version.json", UpdateStandIn::handle)
                start()
            }
        } catch (taken: BindException) {
            null
        }
    }

    internal fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
