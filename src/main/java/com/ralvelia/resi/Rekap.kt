package com.ralvelia.resi

/** Rekap paket dan upah, dengan hitungan per kurir dan per marketplace. */
data class Rekap(val paket: Int, val upah: Int, val perKurir: List<Hitung>, val perMarketplace: List<Hitung>)
