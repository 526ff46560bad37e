package com.ralvelia.resi

/** Satu resi yang tersimpan di server. */
data class Resi(
    val id: Int,
    val kode: String,
    val kurir: String,
    val marketplace: String,
    val waktu: String,
    val status: String,
    val tarif: Int,
    val pengajuan: String?,
    val penerima: String,
    val bisaBatal: Boolean,
)
