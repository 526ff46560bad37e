/*
 * Drives Api against the Python test server, started for each test, after @Before signs in the
 * seeded account, so each test begins with a token in Sesi. The cases cover reading the account,
 * logout, the three outcomes of a scan, daily and ranged totals, cancelling, changing the
 * password, and how HTTP and connection failures become an ApiError with a code and a message.
 */
package com.ralvelia.resi

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private lateinit var server: Server
    private lateinit var api: Api
    /**
     * Today as ISO yyyy-MM-dd text from the local clock; the tests expect the server to report the
     * same date.
     */
    private val hariIni = LocalDate.now().toString()

    @Before fun mulai() {
        server = Server()
        // Server is created first because it sets the resi.api property that the Api targets.
        api = Api(Sesi(RuntimeEnvironment.getApplication()))
        runBlocking { api.login("sari", "rahasia") }
    }

    @After fun selesai() = server.close()

    /**
     * Returns the ApiError that the block throws; if the block completes, fail throws an
     * AssertionError, which is not caught here, so the test fails.
     */
    private fun galat(blok: suspend () -> Unit): ApiError = try {
        runBlocking { blok() }
        fail("no ApiError") as Nothing
    } catch (e: ApiError) { e }

    @Test fun sayaReadsTheAccountAndRules() = runBlocking {
        val info = api.saya()
        assertEquals(Pengguna(1, "Sari Packer", "sari", "packer", 500), info.user)
        assertEquals(Aturan("SPX", "SPX Express", 12, 16), info.aturan[0])
        assertEquals(hariIni, info.hariIni)
        assertEquals(10, info.menitBatal)
        assertEquals(6, info.versi.code)
    }

    @Test fun logoutClearsTheTokenAndTheServerForgetsIt() {
        val token = api.sesi.token
        runBlocking { api.logout() }
        assertNull(api.sesi.token)
        // Putting the old token back shows that the server itself rejects it with 401, not just a
        // local check.
        api.sesi.token = token
        assertEquals(401, galat { api.saya() }.kode)
    }

    @Test fun scanStoresThenFindsDoubleThenRejects() = runBlocking {
        // One SPX scan gives a rekap of 1 package and upah 500, which is one package times the
        // account's tarif of 500. The same code sent again under another key is Dobel, and an
        // unrecognised code is Ditolak with the server's text.
        val hasil = api.scan("SPX0123456789", byteArrayOf(1, 2, 3), "label", "k1", 5) as HasilScan.Berhasil
        assertEquals("SPX Express", hasil.resi.kurir)
        assertEquals(Rekap(1, 500, listOf(Hitung("SPX Express", 1)), listOf(Hitung("Shopee", 1))), hasil.rekap)
        assertEquals("SPX0123456789", (api.scan("SPX0123456789", byteArrayOf(1), "", "k2", 1) as HasilScan.Dobel).kode)
        assertEquals(HasilScan.Ditolak("Resi tidak dikenali."), api.scan("XYZ", byteArrayOf(1), "", "k3", 1))
    }

    @Test fun harianRiwayatAndCekCountTheScans() = runBlocking {
        assertNull(api.cek("JP1234567890"))
        api.scan("JP1234567890", byteArrayOf(1), "", "k1", 1)
        assertTrue(api.cek("JP1234567890")!!.startsWith("Sudah discan Sari Packer"))
        val (rekap, resi) = api.harian(hariIni)
        assertEquals(1, rekap.paket)
        assertEquals("JP1234567890", resi.single().kode)
        val (_, hari) = api.riwayat(hariIni, hariIni)
        // The one scan gives a single Hari entry for today with 1 package and 500 upah; the last
        // two fields are zero.
        assertEquals(listOf(Hari(hariIni, 1, 500, 0, 0)), hari)
    }

    @Test fun batalCancelsOnceAndAjukanBatalIsStored() {
        val id = runBlocking { (api.scan("SPX0123456789", byteArrayOf(1), "", "k1", 1) as HasilScan.Berhasil).resi.id }
        assertEquals("Resi dibatalkan.", runBlocking { api.batal(id) })
        // A second cancel of the same receipt is refused with 403, yet a cancel request is still
        // accepted and shows up as pengajuan.
        assertEquals(403, galat { api.batal(id) }.kode)
        assertEquals("Pengajuan batal terkirim.", runBlocking { api.ajukanBatal(id, "salah scan") })
        assertEquals("salah scan", runBlocking { api.harian(hariIni) }.second.single().pengajuan)
    }

    @Test fun gantiPasswordChecksTheOldOne() {
        assertEquals("Password lama salah.", galat { api.gantiPassword("keliru", "baru") }.message)
        assertEquals("Password diganti.", runBlocking { api.gantiPassword("rahasia", "baru") })
        // The new password is proven by this login not throwing.
        runBlocking { api.login("sari", "baru") }
    }

    @Test fun errorsBecomeApiError() {
        val palsu = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A bare JDK server: the saya action gets 502 with an HTML body, any other action gets 200
        // with JSON that has no ok field.
        palsu.createContext("/") { t ->
            val (code, isi) = if (t.requestURI.query.contains("a=saya")) 502 to "<html>Bad gateway</html>" else 200 to "{\"pesan\":\"Tanpa ok\"}"
            t.sendResponseHeaders(code, isi.length.toLong())
            t.responseBody.use { it.write(isi.toByteArray()) }
        }
        palsu.start()
        System.setProperty("resi.api", "http://127.0.0.1:${palsu.address.port}/api.php")
        try {
            val api = Api(Sesi(RuntimeEnvironment.getApplication()))
            assertEquals(502, galat { api.saya() }.kode)
            // A 200 without ok still fails, and the body's pesan becomes the message.
            assertEquals("Tanpa ok", galat { api.batal(1) }.message)
        } finally {
            palsu.stop(0)
        }
        // The server is stopped but resi.api still points at its port, so the connection fails and
        // the code is -1.
        assertEquals(-1, galat { Api(Sesi(RuntimeEnvironment.getApplication())).saya() }.kode)
    }
}
