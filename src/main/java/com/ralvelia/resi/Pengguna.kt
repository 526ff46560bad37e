package com.ralvelia.resi

/** Akun yang masuk: id, nama, username, peran, dan tarif per paket. */
data class Pengguna(val id: Int, val nama: String, val username: String, val role: String, val tarif: Int)
