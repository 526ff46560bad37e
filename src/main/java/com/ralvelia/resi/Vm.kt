/*
 * Holds sign-in state: a stored token triggers loading the account at construction, and masuk logs
 * in first, then loads the same way. An ApiError ends up as text in galat; a successful load fills
 * info and clears galat.
 */
package com.ralvelia.resi

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** Sesi masuk: info akun dari "saya", dan pesan galat untuk form masuk. */
class Vm(app: Application) : AndroidViewModel(app) {
    val sesi = Sesi(app)
    val api = Api(sesi)
    val info = MutableStateFlow<InfoSaya?>(null)
    val galat = MutableStateFlow<String?>(null)

    init {
        // Without a saved token nothing loads and info stays null, so the form is shown.
        if (sesi.token != null) muat()
    }

    fun masuk(username: String, password: String) = muat { api.login(username, password) }

    private fun muat(sebelum: suspend () -> Unit = {}) = viewModelScope.launch {
        try {
            sebelum()
            info.value = api.saya()
            galat.value = null
        } catch (e: ApiError) {
            galat.value = e.message
        }
    }
}
