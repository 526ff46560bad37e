/*
 * Keeps the login token and username in the private SharedPreferences file "sesi". Each property
 * reads and writes that storage directly.
 */
package com.ralvelia.resi

import android.content.Context
import android.content.SharedPreferences

/** Menyimpan token dan username di SharedPreferences "sesi". */
class Sesi(ctx: Context) {

    private val prefs: SharedPreferences = ctx.getSharedPreferences("sesi", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString("token", null)
        set(v) = prefs.edit().putString("token", v).apply()

    /**
     * A missing username reads as an empty string, never null.
     */
    var username: String
        get() = prefs.getString("username", "") ?: ""
        set(v) = prefs.edit().putString("username", v).apply()
}
