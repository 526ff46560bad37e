package com.ralvelia.resi

/** Aturan per kurir berdasarkan awalan, dengan batas min dan max. */
data class Aturan(val awalan: String, val kurir: String, val min: Int, val max: Int)
