/*
 * Tests ZennelorLocalTier on its own: the registry hooks it installs, the catalog listing with
 * install state, checksum-checked downloads over a local HTTPS mock server, deletion, the auto
 * model choice and the device-fit check. memory() fakes the ActivityManager's totals, and
 * install() writes placeholder weights. reset() clears both registry hooks after every test.
 */
package com.zennelor.glasses.local

import android.app.ActivityManager
import android.content.Context
import com.zennelor.glasses.core.AutoResolution
import com.zennelor.glasses.core.CloudFallbackReason
import com.zennelor.glasses.core.assistant.LocalTierRegistry
import com.zennelor.glasses.core.mainLooperRun
import com.zennelor.glasses.stubs.backend.Tls
import java.net.InetAddress
import java.security.MessageDigest
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocalTierTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val mid = LocalModels.byId("local-qwen3-1.7b")!!

    @After
    fun reset() {
        LocalTierRegistry.brainFactory = null
        LocalTierRegistry.autoResolver = null
    }

    /** Sets the memory the ActivityManager reports, in MB. */
    private fun memory(totalMb: Long, availMb: Long) {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // `shl 20` multiplies by 1,048,576, so 3,000 MB becomes 3,145,728,000 bytes.
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = totalMb shl 20; availMem = availMb shl 20 })
    }

    private fun install(spec: LocalModelSpec) =
        LocalModelStore.fileFor(ctx, spec).apply { parentFile!!.mkdirs(); writeText("gguf") }

    @Test
    fun registerInstallsBrainFactoryAndAutoResolver() {
        ZennelorLocalTier.register(ctx)
        // The factory builds an OnDeviceLocalBrain for a catalog id and returns null for an
        // unknown one.
        assertTrue(LocalTierRegistry.brainFactory!!("local-qwen3-4b") is OnDeviceLocalBrain)
        assertNull(LocalTierRegistry.brainFactory!!("local-nope"))
        // Served remotely, the simulator's ids count as installed.
        assertEquals(AutoResolution.Local("local-qwen3-4b"), LocalTierRegistry.autoResolver!!(true))
    }

    @Test
    fun modelsListsTheCatalogWithInstallState() {
        install(mid)
        val models = ZennelorLocalTier.models(ctx)
        // The listing keeps the catalog's order and covers every entry, whether installed or not.
        assertEquals(LocalModels.ALL.map { it.id }, models.map { it.id })
        assertEquals(listOf("local-qwen3-1.7b"), models.filter { it.isInstalled }.map { it.id })
        // totalBytes comes from the spec's sizeBytes, not from the four-byte placeholder on disk.
        assertEquals(mid.sizeBytes, models.first { it.id == mid.id }.totalBytes)
    }

    @Test
    fun downloadChecksTheHashAndReportsProgress() {
        // The payload is 5,242,880 bytes whose values cycle through 0 to 250.
        val bytes = ByteArray(5 * 1024 * 1024) { (it % 251).toByte() }
        // Lower-case hex digest of the payload, which a copied spec uses below as its expected
        // checksum.
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        // The catalog's host maps to 127.0.0.1 (hosts file); the stand-in serves the weights on 443.
        val server = MockWebServer().apply {
            // Serves TLS with the stub backend's server context; false means no tunnel proxy.
            useHttps(Tls.serverContext(Tls.dir()).socketFactory, false)
            dispatcher = object : Dispatcher() {
                // Only the model's file path is served, and any other path gets a 404.
                override fun dispatch(request: RecordedRequest) =
                    if (request.path == "/gguf/${mid.fileName}") MockResponse().setBody(Buffer().write(bytes))
                    else MockResponse().setResponseCode(404)
            }
            start(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 443)
        }
        try {
            val file = LocalModelStore.fileFor(ctx, mid)
            // The catalog's checksum does not match the served bytes: refused, nothing kept.
            assertFalse(mainLooperRun { ZennelorLocalTier.download(ctx, mid.id) })
            // After the refusal neither the final file nor its `.part` sibling remains.
            assertFalse(file.exists() || file.resolveSibling(file.name + ".part").exists())
            // A spec whose checksum matches installs, with progress up to the full size.
            val progress = mutableListOf<Pair<Long, Long>>()
            // Progress arrives as (downloaded, total) byte pairs.
            assertTrue(mainLooperRun { LocalModelStore.download(ctx, mid.copy(sha256 = sha)) { d, t -> progress += d to t } })
            assertTrue(file.readBytes().contentEquals(bytes))
            assertEquals(bytes.size.toLong() to bytes.size.toLong(), progress.last())
            // A 5 MiB body produces at least three progress reports.
            assertTrue(progress.size >= 3)
            assertTrue(ZennelorLocalTier.models(ctx).first { it.id == mid.id }.isInstalled)
            // Installed: a second download is a no-op.
            assertTrue(mainLooperRun { ZennelorLocalTier.download(ctx, mid.id) })
            // Two requests were made: the refused download and the matching one. The no-op call
            // made none.
            assertEquals(2, server.requestCount)
            // Unlike delete, download throws IllegalArgumentException for an id outside the
            // catalog.
            assertTrue(runCatching { mainLooperRun { ZennelorLocalTier.download(ctx, "local-nope") } }
                .exceptionOrNull() is IllegalArgumentException)
        } finally {
            // Shutting down in finally frees port 443 even when an assertion fails.
            server.shutdown()
        }
    }

    @Test
    fun deleteRemovesTheWeights() {
        install(mid)
        assertTrue(ZennelorLocalTier.delete(ctx, mid.id))
        assertFalse(LocalModelStore.isInstalled(ctx, mid))
        // delete returns true only when it removed weights: a second call returns false, and so
        // does an unknown id.
        assertFalse(ZennelorLocalTier.delete(ctx, mid.id))
        assertFalse(ZennelorLocalTier.delete(ctx, "local-nope"))
    }

    @Test
    fun autoChoiceFollowsFilesAndMemory() {
        memory(totalMb = 6_000, availMb = 3_000)
        // Class budget 3000 MB holds up to the 1.7B model; nothing is downloaded.
        assertEquals(ZennelorLocalTier.AutoChoice(null, false, CloudFallbackReason.WEIGHTS_NOT_PRESENT, "local-qwen3-1.7b"),
            ZennelorLocalTier.autoChoice(ctx))
        install(LocalModels.byId("local-qwen25-1.5b")!!)
        // With the 1.5B weights present, that model is chosen and no cloud reason is given.
        assertEquals(ZennelorLocalTier.AutoChoice("local-qwen25-1.5b", true, null, null), ZennelorLocalTier.autoChoice(ctx))
        install(mid)
        // Once both fit and both are installed, the 1.7B model wins.
        assertEquals("local-qwen3-1.7b", ZennelorLocalTier.autoChoice(ctx).modelId)
        memory(totalMb = 6_000, availMb = 1_000)
        // With 1,000 MB available, the installed model no longer fits right now.
        assertEquals(CloudFallbackReason.INSUFFICIENT_MEMORY_NOW, ZennelorLocalTier.autoChoice(ctx).cloudReason)
    }

    @Test
    fun deviceFitComparesAvailableMemory() {
        memory(totalMb = 8_000, availMb = 3_000)
        // The 1.7B model needs 2,300 MB against the 3,000 MB available, so it fits. The 4B model
        // does not fit in that 3,000 MB.
        assertEquals(ZennelorLocalTier.DeviceFit(2_300, 3_000, true), ZennelorLocalTier.deviceFit(ctx, mid.id))
        assertFalse(ZennelorLocalTier.deviceFit(ctx, "local-qwen3-4b").fits)
        // Unknown (0) never blocks.
        memory(totalMb = 0, availMb = 0)
        assertTrue(ZennelorLocalTier.deviceFit(ctx, "local-qwen3-4b").fits)
    }
}
