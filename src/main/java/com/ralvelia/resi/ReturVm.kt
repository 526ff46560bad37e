package com.ralvelia.resi

import android.app.Application
import androidx.camera.video.Recording
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow

// Alur retur: scan resi → rekam video → pilih kondisi karton.
// Antrean offline, pengunggah latar, suara. Kondisi karton dipilih SETELAH
// rekam berhenti; video disimpan langsung ke antrean supaya TETAP terkirim
// walau app ditutup sebelum kondisi dipilih.
class ReturVm(app: Application) : AndroidViewModel(app) {

    enum class Fase { SIAP, MENCARI, MEREKAM, MENYIMPAN }

    val api = Api(Sesi(app))
    val suara = Suara(app)
    val antrean = AntreanVideo(File(app.filesDir, "retur"))
    val pelaksana: ExecutorService = Executors.newSingleThreadExecutor()

    // kamera (disentuh layar saat start rekam + bersihkan) — bukan state
    var rekaman: Recording? = null
    private var berkas: File? = null

    val fase = MutableStateFlow(Fase.SIAP)
    val aktif = MutableStateFlow<Retur?>(null)
    val pesan = MutableStateFlow<Kabar?>(null)   // landasan stiker/toast
    val mulaiRekam = MutableStateFlow(0L)
    val siapBerhenti = MutableStateFlow(false)
    val antre = MutableStateFlow<List<VideoAntre>>(emptyList())
    val progres = MutableStateFlow<Map<String, Int>>(emptyMap())
    val statusKirim = MutableStateFlow<String?>(null)
    val riwayat = MutableStateFlow<List<Retur>>(emptyList())
    val tanyaKondisi = MutableStateFlow<Pair<String, Retur>?>(null)

    // dibaca juga dari thread kamera analyzer
    @Volatile var uid = -1
    @Volatile var namaKaryawan = ""
    @Volatile var kodeAktif = ""
    @Volatile private var kodeDitolak = ""
    @Volatile private var waktuDitolak = 0L
    @Volatile private var terakhirLihatKode = 0L

    // pemicu pengunggah latar; sinyal beruntun digabung jadi satu
    private val pemicu = Channel<Unit>(Channel.CONFLATED)

    init {
        viewModelScope.launch(Dispatchers.IO) {
            // Orphan cleanup runs before the first count so stale files never appear in the list.
            // loopUnggah never returns.
            antrean.bersihkanYatim()
            hitung()
            loopUnggah()
        }
    }

    fun atur(u: Int, nama: String) {
        if (u != uid) {                 // ganti karyawan → daftar & pengiriman ikut pindah
            uid = u
            hitung()
            pemicu.trySend(Unit)
        }
        namaKaryawan = nama
    }

    private fun hitung() {
        antre.value = antrean.semua().filter { it.uid == uid }
    }

    fun muatRiwayat() = viewModelScope.launch {
        try { riwayat.value = api.returSaya() } catch (e: Exception) { }
    }

    // ---- dipanggil dari kamera analyzer ----
    fun kodeTerbaca(
        kode: String,
        mulai: (Retur) -> Unit,      // layar menyalakan kamera video
        berhenti: () -> Unit,        // layar mematikan kamera video
    ) {
        val kini = System.currentTimeMillis()
        when (fase.value) {
            Fase.SIAP -> {
                // No new scan starts while a condition choice is pending.
                if (tanyaKondisi.value != null) return  // masih menunggu pilihan kondisi
                // SEGEL anti-spam: benda sama yang DITOLAK baru saja → abaikan
                // (scan beruntun tanpa jeda tak boleh menembak server)
                if (kode == kodeDitolak && kini - waktuDitolak < 4000) return
                fase.value = Fase.MENCARI
                viewModelScope.launch {
                    val (hasil, galat) = try {
                        // A check taking over 8 seconds is treated as a rejection with a retry
                        // message.
                        withTimeoutOrNull(8000L) { api.returCek(kode) }
                            ?: (null to "Server lambat, scan ulang.")
                    } catch (e: ApiError) { null to (e.message ?: "Gagal cek retur") }

                    if (hasil == null) {
                        kodeDitolak = kode
                        waktuDitolak = System.currentTimeMillis()
                        pesan.value = Kabar(Kabar.Jenis.DITOLAK, "TIDAK ADA RETUR",
                            galat, kode)
                        suara.galat(); fase.value = Fase.SIAP
                    } else {
                        kodeAktif = kode; terakhirLihatKode = System.currentTimeMillis()
                        siapBerhenti.value = false
                        aktif.value = hasil; pesan.value = null
                        suara.berhasil()
                        mulai(hasil)
                    }
                }
            }
            Fase.MEREKAM -> {
                // benda lain tidak memotong rekaman, kecuali retur ini sendiri
                if (kode != kodeAktif && kode != aktif.value?.resi) return
                // Once ready to stop, seeing the active code again ends the recording. Before that
                // it only refreshes the last-seen time.
                if (siapBerhenti.value) berhenti() else terakhirLihatKode = kini
            }
            else -> {}
        }
    }

    // kode tak terlihat 1,5 dtk (setelah rekam minimal 3 dtk) → siap berhenti
    fun detak() {
        if (fase.value == Fase.MEREKAM && !siapBerhenti.value) {
            val kini = System.currentTimeMillis()
            // Both must hold, e.g. started at 0 and code last seen at 2.5 s: ready only after 4 s.
            if (kini - mulaiRekam.value > 3000 && kini - terakhirLihatKode > 1500) {
                siapBerhenti.value = true
            }
        }
    }

    // ---- siklus rekam ----
    // layar memanggil ini untuk dapat tujuan output & menyalakan Recording
    fun berkasRekam(): File = antrean.berkasBaru().also { berkas = it }

    fun mulaiMerekam(rec: Recording) {
        rekaman = rec
        mulaiRekam.value = System.currentTimeMillis()
        fase.value = Fase.MEREKAM
    }

    fun hentikan() {
        if (fase.value != Fase.MEREKAM) return
        fase.value = Fase.MENYIMPAN
        suara.berhasil()                 // konfirmasi rekam selesai
        rekaman?.stop()                  // hasilnya: callback rekamanSelesai
    }

    // dipanggil saat rekaman selesai difinalisasi
    fun rekamanSelesai(galat: String?) {
        val r = aktif.value
        val f = berkas
        val detik = ((System.currentTimeMillis() - mulaiRekam.value) / 1000).toInt()
        rekaman = null
        // Files of 10,000 bytes or less count as empty and are deleted, not queued.
        if (r == null || f == null || !f.exists() || f.length() <= 10_000 || galat != null) {
            f?.delete()
            pesan.value = Kabar(Kabar.Jenis.GAGAL, "Rekaman gagal", galat ?: "Video kosong, ulangi scan.", r?.resi ?: "")
            suara.galat()
            aktif.value = null; kodeAktif = ""; kodeDitolak = r?.resi ?: ""; waktuDitolak = System.currentTimeMillis(); fase.value = Fase.SIAP
            return
        }
        // simpan DULU (file aman walau app ditutup), baru tanya kondisi
        val vid = antrean.tambah(uid, r.id, kodeAktif, detik, mulaiRekam.value, f)
        pesan.value = null
        tanyaKondisi.value = vid to r
        hitung()
        // layar beralih jadi tanya kondisi
        aktif.value = null; kodeAktif = ""; kodeDitolak = r.resi; waktuDitolak = System.currentTimeMillis(); fase.value = Fase.SIAP  // cegah rekam resi sama dobel
    }

    fun batalkan() {
        val f = berkas
        aktif.value = null
        rekaman?.stop(); rekaman = null
        // Deletion waits 1.5 seconds so stop can finish writing before the file is removed.
        viewModelScope.launch { delay(1500); f?.delete() }  // file dihapus setelah stop benar-benar kelar
        // Keeps this object from restarting a recording for 4 seconds.
        kodeDitolak = kodeAktif; waktuDitolak = System.currentTimeMillis()  // benda ini jangan langsung dikejar lagi
        kodeAktif = ""
        fase.value = Fase.SIAP
        pesan.value = Kabar(Kabar.Jenis.GAGAL, "Rekaman dibatalkan", "Video tidak disimpan.", "")
    }

    // bangunkan pengunggah latar sekarang juga
    fun kirimSekarang() { pemicu.trySend(Unit) }

    // ---- kondisi karton (setelah rekam) ----
    fun pilihKondisi(k: String) {
        val (vid, r) = tanyaKondisi.value ?: return
        antrean.aturKondisi(vid, k)
        tanyaKondisi.value = null
        pesan.value = Kabar(if (k == "baik") Kabar.Jenis.BERHASIL else Kabar.Jenis.DOBEL,
            "Tersimpan ✓ ${KONDISI.firstOrNull { it.first == k }?.second ?: k}",
            "${r.toko} · video diunggah otomatis", r.resi)
        if (k == "baik") suara.berhasil() else suara.galat()
        hitung()
        pemicu.trySend(Unit)
    }

    // ---- pengunggah latar: video milik karyawan aktif, per potongan ----
    private suspend fun loopUnggah() {
        var mundur = 3_000L
        val potong = 4 * 1024 * 1024
        while (true) {
            // uid starts at -1, so nothing is uploaded until an employee is set with a positive
            // id.
            val video = if (uid > 0)
                antrean.semua().firstOrNull { it.uid == uid && antrean.siapUnggah(it) } else null
            if (video == null) {
                statusKirim.value = null
                // Idle wait: wakes on a trigger or rechecks the queue every 15 seconds.
                withTimeoutOrNull(15_000) { pemicu.receive() }
                continue
            }
            try {
                val total = video.file.length()
                // Seconds since recording began, clamped at 0 if the clock moved back.
                fun durasi() = ((System.currentTimeMillis() - video.waktuMs) / 1000).coerceAtLeast(0)
                // The first call sends offset -1 and no bytes, so the server reports how much it
                // already holds and an interrupted upload resumes instead of restarting.
                var posisi = api.returUnggah(video.id, video.returId, -1, total,
                    video.detik, durasi(), null, video.kondisi)
                RandomAccessFile(video.file, "r").use { raf ->
                    while (posisi in 0 until total) {
                        // Percent is floored, e.g. offset 4,194,304 of 10,000,000 shows 41.
                        progres.value = progres.value + (video.id to ((posisi * 100) / total).toInt())
                        val bytes = ByteArray(minOf(potong.toLong(), total - posisi).toInt())
                        raf.seek(posisi); raf.readFully(bytes)
                        posisi = api.returUnggah(video.id, video.returId, posisi, total,
                            video.detik, durasi(), bytes, video.kondisi)
                    }
                }
                // -1 or an offset at or past total both mean the server has the whole file.
                // Anything else keeps the entry for the next pass.
                if (posisi == -1L || posisi >= total) {    // tersimpan → bersihkan antrean
                    antrean.hapus(video.id)
                    progres.value = progres.value - video.id
                    hitung(); muatRiwayat()
                }
                statusKirim.value = null
                // Any successful pass resets the backoff to its 3-second start.
                mundur = 3_000L
            } catch (e: ApiError) {
                // Only 404 and 422 drop the video. Every other error code keeps it queued for
                // retry.
                if (e.kode == 404 || e.kode == 422) {     // ditolak permanen: buang dari antrean
                    antrean.hapus(video.id); hitung()
                    pesan.value = Kabar(Kabar.Jenis.GAGAL, "Video ditolak server",
                        e.message ?: "", video.kode)
                } else {                                  // gangguan sementara: tahan, backoff
                    statusKirim.value = if (e.kode == -1) "Tidak ada sinyal — video aman di HP, diunggah otomatis"
                        else "Server sibuk — dicoba lagi"
                    withTimeoutOrNull(mundur) { pemicu.receive() }
                    // Backoff doubles per failure, 3, 6, 12, 24, 48, then 60 seconds at most. A
                    // trigger signal cuts the wait short.
                    mundur = (mundur * 2).coerceAtMost(60_000L)
                }
            } catch (e: Exception) {
                statusKirim.value = "Gagal membaca video: ${e.message}"   // jangan diam
                withTimeoutOrNull(mundur) { pemicu.receive() }
                mundur = (mundur * 2).coerceAtMost(60_000L)
            }
        }
    }

    override fun onCleared() { rekaman?.stop(); suara.lepas(); pelaksana.shutdown() }
}
