package com.ralvelia.resi

/** Hasil kirim scan: tersimpan, dobel (sudah pernah discan), atau ditolak server. */
sealed class HasilScan {
    data class Berhasil(val resi: Resi, val rekap: Rekap) : HasilScan()
    data class Dobel(val kode: String, val pesan: String) : HasilScan()
    data class Ditolak(val pesan: String) : HasilScan()
}
