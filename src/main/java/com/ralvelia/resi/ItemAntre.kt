package com.ralvelia.resi

import java.io.File

/** Satu scan di antrean offline: data dan berkas JPEG-nya. */
data class ItemAntre(
    val id: String,
    val uid: Int,
    val kode: String,
    val waktuMs: Long,
    val teks: String,
    val berkas: File,
    val ocr: String,
)
