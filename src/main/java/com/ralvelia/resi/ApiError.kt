package com.ralvelia.resi

/** Galat dengan kode dan pesan. */
class ApiError(val kode: Int, pesan: String) : Exception(pesan)
