package com.ralvelia.resi

import java.io.File

/** Satu video retur di antrean unggah. */
data class VideoAntre(
    val id: String,
    val uid: Int,
    val returId: Int,
    val kode: String,
    val detik: Int,
    val waktuMs: Long,
    val file: File,
    val kondisi: String,
)
