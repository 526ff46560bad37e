package com.ralvelia.resi

/** Versi app terbaru di server. */
data class Versi(val code: Int, val nama: String, val catatan: String, val url: String)
