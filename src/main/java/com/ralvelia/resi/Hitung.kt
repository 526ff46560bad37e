package com.ralvelia.resi

/** Jumlah n untuk satu nama. */
data class Hitung(val nama: String, val n: Int)
