/*
 * Exercises the return-recording flow under Robolectric: the app opens already signed in, and
 * ReturVm reads codes, records, queues videos in filesDir/retur and uploads them to the test
 * server. Instead of camera hardware, the tests call kodeTerbaca directly with a lambda that
 * writes bytes into the recording file and starts a real Recorder; recording ends through hentikan
 * and rekamanSelesai. The queue is checked by reading the same folder through a separate
 * AntreanVideo.
 */
package com.ralvelia.resi

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReturTest {
    private lateinit var server: Server
    /**
     * Read on each use, since Robolectric gives each test its own Application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val dir by lazy { File(app.filesDir, "retur") }
    /**
     * Reads the same folder where the app's recordings and queue data land, without going through
     * ReturVm.
     */
    private val antrean by lazy { AntreanVideo(dir) }

    @Before fun mulai() {
        server = Server()
        mulaiApp()
        runBlocking { Api(Sesi(app)).login("sari", "rahasia") }
    }

    @After fun selesai() {
        tutupApp()
        server.close()
    }

    /** Sari, signed in, opens the app; with [izin] she has allowed the camera and microphone. */
    private fun buka(izin: Boolean = true): Pair<MainActivity, ReturVm> {
        // Granting before launch makes the screen open on the camera instead of the permission
        // prompt.
        if (izin) shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO)
        val a = bukaApp()
        val rv = ViewModelProvider(a)[ReturVm::class.java]
        // Uid 1 is the signed-in account's id; waiting for it keeps later steps from racing the
        // account load.
        if (izin) tunggu { rv.uid == 1 && "Scan resi paket retur" in a.layar() }
        return a to rv
    }

    /** What the device does when ReturVm starts recording: the encoder fills rv.berkasRekam() with [ukuran] bytes. */
    private fun kamera(rv: ReturVm, ukuran: Int): (Retur) -> Unit = {
        rv.berkasRekam().writeBytes(ByteArray(ukuran) { i -> (i % 251).toByte() })
        rv.mulaiMerekam(
            Recorder.Builder().build().prepareRecording(app, FileOutputOptions.Builder(File(app.cacheDir, "enc.mp4")).build())
                .start(ContextCompat.getMainExecutor(app)) {},
        )
    }

    /**
     * The default of 10,001 bytes is one over the 10,000 that counts as empty; the stop callback
     * goes to hentikan.
     */
    private fun rekam(rv: ReturVm, ukuran: Int = 10_001) {
        rv.kodeTerbaca("SPX0123456789", kamera(rv, ukuran)) { rv.hentikan() }
        tunggu { rv.fase.value == ReturVm.Fase.MEREKAM }
    }

    /**
     * Queues a video directly, its file named after its time, with 3 seconds, code K plus the
     * return id, and the given condition.
     */
    private fun video(uid: Int, retur: Int, kondisi: String, isi: ByteArray, waktu: Long): String {
        return antrean.tambah(uid, retur, "K$retur", 3, waktu, File(dir, "rekam-$waktu.mp4").apply { writeBytes(isi) }, kondisi)
    }

    @Test fun promptUntilTheCameraIsAllowed() {
        val (a, _) = buka(izin = false)
        tunggu { "Beri izin" in a.layar() }
        a.klik("Beri izin")
        val minta = shadowOf(a).lastRequestedPermission
        // Both permissions are asked for together in this order; the grant is then replayed to the
        // activity, since no dialog appears.
        assertEquals(listOf(CAMERA, RECORD_AUDIO), minta.requestedPermissions.toList())
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO)
        a.onRequestPermissionsResult(minta.requestCode, minta.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        tunggu { "Scan resi paket retur" in a.layar() }
        assertTrue(a.window.decorView.cari(PreviewView::class.java) != null)
    }

    @Test fun knownCodeRecordsWithTheReturnsDetails() {
        val (a, rv) = buka()
        rekam(rv)
        tunggu { "Toko Contoh · Pengembalian dana" in a.layar() }
        val layar = a.layar()
        // These lines come from the return record that the test server holds for this code; the
        // recording clock starts at 0:0.
        assertTrue("Resi SPX0123456789 · #240501AB12" in layar)
        assertTrue("Alasan: Ukuran tidak sesuai" in layar)
        assertTrue("• Kaos polos putih L x1" in layar)
        assertTrue(layar.any { it.startsWith("MEREKAM 0:0") })
    }

    @Test fun unknownCodeShowsTidakAdaReturAndIsIgnoredFor4s() {
        val (a, rv) = buka()
        // An unknown code must never record; the first read shows the notice and leaves the phase
        // at SIAP.
        rv.kodeTerbaca("SPX0000000000", { fail("recorded") }) {}
        tunggu { "TIDAK ADA RETUR" in a.layar() }
        assertTrue("Tidak ada retur untuk resi ini." in a.layar())
        assertEquals(ReturVm.Fase.SIAP, rv.fase.value)
        rv.kodeTerbaca("SPX0000000000", { fail("recorded") }) {}
        // The same code within 4 s is ignored entirely, not even moving to MENCARI; after 4.1 s it
        // starts a lookup again.
        assertEquals(ReturVm.Fase.SIAP, rv.fase.value)
        Thread.sleep(4100)
        rv.kodeTerbaca("SPX0000000000", { fail("recorded") }) {}
        assertEquals(ReturVm.Fase.MENCARI, rv.fase.value)
    }

    @Test fun stopSavesThenTheConditionIsStoredAndTheVideoUploads() {
        val (a, rv) = buka()
        rekam(rv)
        a.klik("Berhenti & simpan")
        // The phase stays MENYIMPAN until rekamanSelesai is called, here with null; only then is
        // the video queued, with an empty condition.
        assertEquals(ReturVm.Fase.MENYIMPAN, rv.fase.value)
        rv.rekamanSelesai(null)
        val v = antrean.semua().single()
        assertEquals(listOf(1, 11, ""), listOf(v.uid, v.returId, v.kondisi))
        val isi = v.file.readBytes()
        tunggu { "Kondisi barang retur?" in a.layar() }
        a.klik("⚠️ Rusak / kotor / bekas pakai")
        tunggu { "Tersimpan ✓ ⚠️ Rusak / kotor / bekas pakai" in a.layar() }
        tunggu { antrean.semua().isEmpty() }
        // The server stores the upload as retur-<return id>-<queue id>.mp4, byte for byte what was
        // queued.
        assertArrayEquals(isi, File(server.data, "retur-11-${v.id}.mp4").readBytes())
        tunggu { "✓ Terunggah 7 hari: 1 video" in a.layar() }
    }

    @Test fun aVideoOf10000BytesIsDroppedAsEmpty() {
        val (a, rv) = buka()
        // Exactly 10,000 bytes counts as empty: nothing is queued and no mp4 is left in the
        // folder.
        rekam(rv, 10_000)
        rv.hentikan()
        rv.rekamanSelesai(null)
        tunggu { "Rekaman gagal" in a.layar() }
        assertTrue("Video kosong, ulangi scan." in a.layar())
        assertTrue(antrean.semua().isEmpty())
        assertTrue(dir.listFiles()!!.none { it.name.endsWith(".mp4") })
    }

    @Test fun batalDeletesTheRecording() {
        val (a, rv) = buka()
        rekam(rv)
        val f = dir.listFiles()!!.single { it.name.endsWith(".mp4") }
        a.klik("Batal")
        tunggu { "Rekaman dibatalkan" in a.layar() }
        assertEquals(ReturVm.Fase.SIAP, rv.fase.value)
        // The file's removal is awaited rather than checked at once.
        tunggu { !f.exists() }
        assertTrue(antrean.semua().isEmpty())
    }

    @Test fun theActiveCodeStopsTheRecordingOnlyOnceReady() {
        val (a, rv) = buka()
        rekam(rv)
        // Recording for 5 s, but the label was seen just now.
        rv.mulaiRekam.value = System.currentTimeMillis() - 5000
        rv.detak()
        assertFalse(rv.siapBerhenti.value)
        // While not ready, the same code neither records again nor stops.
        rv.kodeTerbaca("SPX0123456789", { fail("recorded") }) { fail("stopped before ready") }
        Thread.sleep(1600)
        // The label has been out of sight for 1.6 s, but the recording is under 3 s old.
        rv.mulaiRekam.value = System.currentTimeMillis() - 2000
        rv.detak()
        assertFalse(rv.siapBerhenti.value)
        // At 3.1 s both conditions hold, so siapBerhenti turns true.
        rv.mulaiRekam.value = System.currentTimeMillis() - 3100
        rv.detak()
        assertTrue(rv.siapBerhenti.value)
        tunggu { "Bongkar paket di depan kamera.\nSelesai? Scan resi ini lagi untuk berhenti." in a.layar() }
        // Once ready, only the code being recorded stops it; another code does nothing.
        rv.kodeTerbaca("JP1234567890", { fail("recorded") }) { fail("another code stopped it") }
        var berhenti = false
        rv.kodeTerbaca("SPX0123456789", { fail("recorded") }) { berhenti = true }
        assertTrue(berhenti)
    }

    @Test fun leavingTheCameraStopsTheRecording() {
        val (a, rv) = buka()
        rekam(rv)
        // Clearing info drops back to the sign-in form and takes the camera off screen; the
        // recording then goes to MENYIMPAN.
        ViewModelProvider(a)[Vm::class.java].info.value = null
        tunggu { "Masuk" in a.layar() }
        assertEquals(ReturVm.Fase.MENYIMPAN, rv.fase.value)
    }

    @Test fun uploadResumesFromTheServersOffset() {
        // The first 4 MiB are already on the server as A bytes, so the uploader continues from the
        // server's offset: the stored file keeps the A bytes and gains only the trailing 1000 C
        // bytes, and the local B bytes are never sent.
        val potong = 4 * 1024 * 1024
        val id = video(1, 12, "baik", ByteArray(potong) { 'B'.code.toByte() } + ByteArray(1000) { 'C'.code.toByte() }, 1)
        runBlocking { Api(Sesi(app)).returUnggah(id, 12, 0, potong + 1000L, 3, 1, ByteArray(potong) { 'A'.code.toByte() }) }
        buka()
        tunggu { antrean.semua().isEmpty() }
        val tersimpan = File(server.data, "retur-12-$id.mp4").readBytes()
        assertArrayEquals(ByteArray(potong) { 'A'.code.toByte() } + ByteArray(1000) { 'C'.code.toByte() }, tersimpan)
    }

    @Test fun uploaderSendsOnlyTheCurrentEmployeesReadyVideos() {
        val lain = video(2, 11, "baik", ByteArray(100), 1)
        val belum = video(1, 12, "", ByteArray(100), 2)
        val siap = video(1, 13, "baik", ByteArray(100), 3)
        buka()
        tunggu { antrean.semua().none { it.id == siap } }
        // Another user's video, and a fresh one with no condition, stay queued.
        assertEquals(setOf(lain, belum), antrean.semua().map { it.id }.toSet())
    }

    @Test fun rejectedVideoIsDroppedOtherErrorsKeepIt() {
        // The test server refuses return id 99, and a refused video is removed from the queue.
        video(1, 99, "baik", ByteArray(100), 1)
        val (a, rv) = buka()
        tunggu { "Video ditolak server" in a.layar() }
        assertTrue(antrean.semua().isEmpty())
        // With the server closed, uploads fail to connect; the video stays queued and the
        // no-signal status is shown.
        server.close()
        val id = video(1, 11, "baik", ByteArray(100), 2)
        rv.kirimSekarang()
        tunggu { rv.statusKirim.value == "Tidak ada sinyal — video aman di HP, diunggah otomatis" }
        assertEquals(listOf(id), antrean.semua().map { it.id })
    }

    @Test fun tappingTheQueueWakesTheUploader() {
        val (a, rv) = buka()
        rekam(rv)
        rv.hentikan()
        rv.rekamanSelesai(null)
        tunggu { "⏳ 1 video sedang diunggah" in a.layar() }
        // The condition was left open for over three minutes, so the video may go without it.
        val meta = dir.listFiles()!!.single { it.name.endsWith(".json") }
        // A disimpan of 0 puts the save time far in the past.
        meta.writeText(meta.readText().replace(Regex("\"disimpan\":\\d+"), "\"disimpan\":0"))
        // Tapping the queue line wakes the uploader, so the queue empties within 5 s.
        a.klik("⏳ 1 video sedang diunggah")
        tunggu(5_000) { antrean.semua().isEmpty() }
    }
}
