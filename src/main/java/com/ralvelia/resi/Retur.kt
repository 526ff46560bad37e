package com.ralvelia.resi

/** Data satu aju retur. */
data class Retur(
    val id: Int,
    val jenis: String,
    val toko: String,
    val orderId: String,
    val resi: String,
    val alasan: String,
    val status: String,
    val tipe: String,
    val barang: List<String>,
    val diterima: String?,
    val adaVideo: Boolean,
    val sudah: String = "",
)
