package com.ralvelia.resi

/** Kartu pesan di layar: jenis menentukan warna dan lamanya tampil. */
data class Kabar(val jenis: Jenis, val judul: String, val isi: String, val kode: String) {
    enum class Jenis { BERHASIL, DITOLAK, GAGAL, DOBEL }
}
