/*
 * One day's packages, pay, returns and cancellations, as returned by riwayat.
 */
package com.ralvelia.resi

data class Hari(
    val tanggal: String,
    val paket: Int,
    val upah: Int,
    val retur: Int,
    val batal: Int,
)
