package com.ralvelia.resi

/** Jawaban "saya": pengguna, toko, tanggal hari ini di server, aturan resi, dan versi app terbaru. */
data class InfoSaya(
    val user: Pengguna,
    val toko: String,
    val hariIni: String,
    val aturan: List<Aturan>,
    val hanyaTerdaftar: Boolean,
    val menitBatal: Int,
    val versi: Versi,
)
