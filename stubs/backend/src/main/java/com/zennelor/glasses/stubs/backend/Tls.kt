// Stand-in for the SDK maker's backend, which cannot be had: the TLS key, trust store and hosts
// file that let the SDK's `https://<name>.example` URLs reach the stand-in on 127.0.0.1.
package com.zennelor.glasses.stubs.backend

import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Writes and reads the stand-in's TLS files in one folder:
 *  - `server.p12`: the key and a self-signed certificate for [HOSTS] and 127.0.0.1 (made with the
 *    JDK's `keytool`);
 *  - `truststore.p12`: that certificate alone, for `-Djavax.net.ssl.trustStore=` (password [PASSWORD]);
 *  - `hosts`: `127.0.0.1 <every name>`, for `-Djdk.net.hosts.file=`.
 *
 * The module's build runs [main] with `target/tls`, so the files exist before a test JVM forks.
 */
object Tls {
    const val PASSWORD = "changeit"

    /** The names the SDK builds its URLs with: endpointHost(channel, env), the gateway, debug, simulator and model hosts. */
    val HOSTS: List<String> = listOf("localhost") +
        listOf("api", "telemetry", "attest").flatMap { p -> listOf("dev.", "beta.", "").map { "$p.${it}backend.example" } } +
        listOf("dev.gateway.example", "beta.gateway.example", "gateway.example", "api.debug-backend.example", "sim-gateway.example",
            "models.example", "alphacephei.com")

    @JvmStatic
    fun main(args: Array<String>) {
        write(File(args.firstOrNull() ?: "target/tls"))
    }

    /** Writes the three files into [dir]; an existing key pair made for the same names is kept. Returns [dir]. */
    fun write(dir: File): File {
        dir.mkdirs()
        val server = File(dir, "server.p12")
        val trust = File(dir, "truststore.p12")
        val san = (HOSTS.map { "dns:$it" } + "ip:127.0.0.1").joinToString(",")
        val sanFile = File(dir, "san")
        if (!server.isFile || !trust.isFile || !sanFile.isFile || sanFile.readText() != san) {
            server.delete(); trust.delete()
            val cert = File(dir, "server.crt")
            keytool("-genkeypair", "-alias", "backend", "-keyalg", "EC", "-groupname", "secp256r1",
                "-validity", "3650", "-dname", "CN=backend.example", "-ext", "SAN=$san",
                "-keystore", server.path, "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD)
            keytool("-exportcert", "-alias", "backend", "-keystore", server.path, "-storepass", PASSWORD, "-file", cert.path)
            keytool("-importcert", "-noprompt", "-alias", "backend", "-file", cert.path,
                "-keystore", trust.path, "-storetype", "PKCS12", "-storepass", PASSWORD)
            sanFile.writeText(san)
        }
        // The machine's own name maps here too, so a library asking for the local host still resolves.
        val local = runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
        File(dir, "hosts").writeText("127.0.0.1 " + (HOSTS + listOfNotNull(local)).distinct().joinToString(" ") + "\n")
        return dir
    }

    /**
     * The folder to serve from: the `backend.tls.dir` property, else the folder of the JVM's trust
     * store when `server.p12` lies beside it (so the certificate is one the JVM trusts), else a new
     * temporary folder (then only clients given [trustManager] trust it).
     */
    fun dir(): File {
        System.getProperty("backend.tls.dir")?.let { return write(File(it)) }
        System.getProperty("javax.net.ssl.trustStore")?.let { File(it).absoluteFile.parentFile }
            ?.takeIf { File(it, "server.p12").isFile }?.let { return it }
        return write(Files.createTempDirectory("backend-tls").toFile())
    }

    fun serverContext(dir: File): SSLContext {
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(load(File(dir, "server.p12")), PASSWORD.toCharArray())
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    fun trustManager(dir: File): X509TrustManager {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(load(File(dir, "truststore.p12")))
        return tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    private fun load(file: File): KeyStore =
        KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD.toCharArray()) } }

    private fun keytool(vararg args: String) {
        val exe = File(System.getProperty("java.home"), "bin/keytool").path
        val p = ProcessBuilder(listOf(exe) + args).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "keytool ${args.first()} failed: $out" }
    }
}
